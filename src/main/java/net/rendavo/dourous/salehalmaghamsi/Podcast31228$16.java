/*
 * Fills the podcast's track info fields from a TrackInfo result for one item, then marks them
 * ready and shows dialog 2 after removing dialog 3.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31228$16 implements TrackInfoListener
{
	final Podcast31228 podcast;
	final AudioItem item;

	Podcast31228$16(Podcast31228 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.infoTitle = item.title;
		// A null track sets artist, album and year to empty strings, so the dialog still shows the
		// item's title and description.
		if (track != null)
		{
			podcast.infoArtist = track.artist;
			podcast.infoAlbum = track.album;
			podcast.infoYear = track.year;
		}
		else
		{
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		podcast.infoComment = "";
		podcast.infoDescription = item.description;

		Podcast31228.updateTrackInfo(podcast);

		podcast.trackInfoReady = true;

		podcast.updateControls();
		podcast.showDialog(2);
	}
}
