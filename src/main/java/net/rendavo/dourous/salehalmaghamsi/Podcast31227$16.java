/*
 * TrackInfoListener for one AudioItem: replaces dialog 3 with dialog 2 after filling
 * Podcast31227's info fields from the item and from the received track info.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31227$16 implements TrackInfoListener
{
	final Podcast31227 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.infoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoNote = "";
		this$0.infoDescription = val$item.description;
		this$0.updateTrackInfo();
		this$0.showingInfo = true;
		this$0.resetTrackInfoScroll();
		this$0.showDialog(2);
	}

	Podcast31227$16(Podcast31227 podcast31227, AudioItem audioitem)
	{
		this$0 = podcast31227;
		val$item = audioitem;
	}
}
