/*
 * Shows dialog 2 using only the item's title and description, with artist, album, year and
 * shoutcast left blank. Unlike the TrackInfo listener, it calls access$5000 before setting the
 * fields.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31235$17 implements Runnable {
	final Podcast31235 outer;
	final AudioItem item;

	Podcast31235$17(Podcast31235 podcast31235, AudioItem audioItem) {
		outer = podcast31235;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast31235.access$4800(outer);
		Podcast31235.access$5000(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Podcast31235.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
