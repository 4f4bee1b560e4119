/*
 * Fills the track info fields with only the item's title and description, every other field empty,
 * then shows dialog 2 after removing dialog 3.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31228$17 implements Runnable
{
	final Podcast31228 podcast;
	final AudioItem item;

	Podcast31228$17(Podcast31228 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.updateControls();
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;

		Podcast31228.updateTrackInfo(podcast);

		// Set after updateTrackInfo, so the flag turns true only once the fields are filled.
		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
