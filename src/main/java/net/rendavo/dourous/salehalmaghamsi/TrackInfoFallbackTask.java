/*
 * Runnable that closes dialog 3 and the progress dialog, calls reloadIcecastInfo, sets the track
 * info to the item's title and description with the other fields blank, and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoFallbackTask implements Runnable {
	final Podcast31251 podcast;
	final AudioItem item;
	
	TrackInfoFallbackTask(Podcast31251 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.dismissProgressDialog();
		podcast.reloadIcecastInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
