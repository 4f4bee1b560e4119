/*
 * Runnable for one AudioItem that closes dialog 3 and opens dialog 2 with only the item's title
 * and description, leaving artist, album, genre and note empty.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31227$17
	implements Runnable
{
	final Podcast31227 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.resetTrackInfoScroll();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoNote = "";
		this$0.infoDescription = val$item.description;
		this$0.updateTrackInfo();
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}

	Podcast31227$17(Podcast31227 podcast31227, AudioItem audioitem)
	{
		this$0 = podcast31227;
		val$item = audioitem;
	}
}
