/*
 * Receives track info for one audio item and shows it: removes dialog 3, stops the request, fills
 * the podcast's info fields with the item's title and URI plus artist, album and year, then shows
 * dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31232$16 implements TrackInfoListener
{
	final Podcast31232 podcast;
	final AudioItem audioItem;

	Podcast31232$16(final Podcast31232 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast31232.stopTrackInfoRequest(podcast);
		podcast.infoTitle = audioItem.title;
		// A null result leaves artist, album and year blank rather than failing.
		if(trackInfo != null) {
			podcast.infoArtist = trackInfo.artist;
			podcast.infoAlbum = trackInfo.album;
			podcast.infoYear = trackInfo.year;
		}
		else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		podcast.infoComment = "";
		podcast.infoUrl = audioItem.uri;
		Podcast31232.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		Podcast31232.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
}
