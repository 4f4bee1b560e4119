/*
 * Fallback for one AudioItem when no metadata was fetched: title and description come from the
 * item, and album, artist, genre and comment are empty. The dialog is reset before the fields are
 * filled, and dialog 2 is shown last.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31246UpdateRunnable implements Runnable {
	final Podcast31246 outer;
	final AudioItem item;

	Podcast31246UpdateRunnable(Podcast31246 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoUpdate();
		outer.resetTrackDialog();
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
