/*
 * Once track info arrives for one AudioItem, closes dialog 3, fills the Podcast31236 info fields
 * and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31236$16
		implements TrackInfoListener
{
	final Podcast31236 podcast;
	final AudioItem item;

	Podcast31236$16(Podcast31236 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(3);
		Podcast31236.resetTrackInfo(this.podcast);
		// The title and path always come from the item, so the dialog has them even when trackInfo
		// is null.
		this.podcast.infoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.infoArtist = trackInfo.artist;
			podcast.infoAlbum = trackInfo.album;
			podcast.infoYear = trackInfo.year;
		}
		else
		{
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		podcast.infoComment = "";
		podcast.infoPath = item.location;
		Podcast31236.updateTrackViews(podcast);
		// trackInfoReady is set before refreshTrackInfoUi, so the refresh sees the filled fields.
		podcast.trackInfoReady = true;
		Podcast31236.refreshTrackInfoUi(podcast);
		this.podcast.showDialog(2);
	}
}
