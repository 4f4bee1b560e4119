/*
 * Fills the track info fields of Podcast31251 from a TrackInfo result and the AudioItem, then
 * swaps dialog 3 for dialog 2. When trackInfo is null, artist, album and year become empty
 * strings, so no earlier track's values remain shown.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoCallback implements TrackInfoListener {
	final Podcast31251 podcast;
	final AudioItem item;
	
	TrackInfoCallback(Podcast31251 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.dismissProgressDialog();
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
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.reloadIcecastInfo();
		podcast.showDialog(2);
	}
}
