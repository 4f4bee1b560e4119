/*
 * Shows track info for the captured item when no metadata is available. Only title and location
 * are filled; the other text fields are cleared before dialog 2 replaces dialog 3.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31231$17 implements Runnable {
	final /* synthetic */ Podcast31231 outer;
	final /* synthetic */ AudioItem item;
	Podcast31231$17(Podcast31231 podcast, AudioItem item) { outer = podcast; this.item = item; }
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.resetTrackInfoScroll();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoDescription = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
