/*
 * Fills the Podcast31224 track info fields from a fetched TrackInfo and opens the dialog. A null
 * TrackInfo leaves artist, album and year blank.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31224TrackInfoCallback implements TrackInfoListener {
	final Podcast31224 podcast;
	final AudioItem item;

	Podcast31224TrackInfoCallback(Podcast31224 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens. The fields are filled first, so the dialog
		// shows them.
		podcast.removeDialog(3);
		podcast.resetTrackInfo();

		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path; only artist, album and year come from
		// the fetched info.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfo();
		podcast.showDialog(2);

	}

}
