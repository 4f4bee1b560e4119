/*
 * Handles received TrackInfo for one AudioItem: removes dialog 3, cancels the pending update,
 * fills the outer object's track fields, marks the info ready, resets the dialog and shows dialog
 * 2. Title and description always come from the item, and the comment is always empty.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31246TrackInfoListener implements TrackInfoListener {
	final Podcast31246 outer;
	final AudioItem item;

	Podcast31246TrackInfoListener(Podcast31246 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoUpdate();
		outer.trackTitle = item.title;
		// A null TrackInfo gives empty strings rather than nulls for album, artist and genre.
		if (trackInfo != null) {
			outer.trackAlbum = trackInfo.album;
			outer.trackArtist = trackInfo.artist;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.resetTrackDialog();
		outer.showDialog(2);
	}
}
