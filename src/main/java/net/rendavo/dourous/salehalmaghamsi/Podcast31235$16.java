/*
 * Fills the outer Podcast31235's track fields from a TrackInfo result and the item, then removes
 * dialog 3 and shows dialog 2. A null result leaves artist, album and year blank. Title and
 * description always come from the item, and the shoutcast field is always cleared.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31235$16 implements TrackInfoListener {
	final Podcast31235 outer;
	final AudioItem item;

	Podcast31235$16(Podcast31235 podcast31235, AudioItem audioItem) {
		outer = podcast31235;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Podcast31235.access$4800(outer);
		outer.trackTitle = item.title;
		if(trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Podcast31235.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast31235.access$5000(outer);
		outer.showDialog(2);
	}
}
