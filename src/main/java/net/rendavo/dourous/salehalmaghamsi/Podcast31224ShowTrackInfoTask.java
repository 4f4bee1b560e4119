/*
 * Opens the track info dialog for one item when no metadata lookup is made, filling only the title
 * and description on the Podcast31224 activity.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31224ShowTrackInfoTask implements Runnable {
	final Podcast31224 podcast;
	final AudioItem item;

	Podcast31224ShowTrackInfoTask(Podcast31224 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with blank metadata, without any lookup.
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		// Set before showDialog(2), as in the callback, so the flag is on whenever the dialog
		// opens from here.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
