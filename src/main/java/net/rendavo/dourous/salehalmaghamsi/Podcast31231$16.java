/*
 * Fills the outer object's info fields from the track info and the captured item, then shows
 * dialog 2 in place of dialog 3. A null TrackInfo leaves artist, album and genre empty, while the
 * description is always cleared.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31231$16 implements TrackInfoListener {
	final /* synthetic */ Podcast31231 outer;
	final /* synthetic */ AudioItem item;
	Podcast31231$16(Podcast31231 podcast, AudioItem item) { outer = podcast; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.infoTitle = item.title;
		if ( trackInfo != null )
		{

			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		//
		outer.infoDescription = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		//
		outer.showDialog(2);
	}
}
