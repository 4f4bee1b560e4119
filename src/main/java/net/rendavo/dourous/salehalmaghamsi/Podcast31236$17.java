/*
 * Fallback that closes dialog 3 and shows dialog 2 for one AudioItem with only its title and path,
 * setting the other info fields to empty strings.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31236$17
		implements Runnable
{
	final Podcast31236 podcast;
	final AudioItem item;

	Podcast31236$17(Podcast31236 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Podcast31236.resetTrackInfo(this.podcast);
		// Unlike the track-info callback, this refreshes the UI before the fields are filled and
		// before trackInfoReady is set.
		Podcast31236.refreshTrackInfoUi(this.podcast);
		this.podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoComment = "";
		podcast.infoPath = item.location;
		Podcast31236.updateTrackViews(podcast);
		podcast.trackInfoReady = true;
		this.podcast.showDialog(2);
	}
}
