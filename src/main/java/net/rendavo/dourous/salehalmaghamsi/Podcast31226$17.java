package net.rendavo.dourous.salehalmaghamsi;

/**
 * Fills the track fields from the item alone, with the others empty. Unlike Podcast31226$16,
 * resetTrackInfoScroll runs before the fields are set.
 */
final class Podcast31226$17 implements Runnable {
final Podcast31226 outer;
final  AudioItem item;

Podcast31226$17(final Podcast31226 podcast, final AudioItem item) {
        super();
        this.outer = podcast;
        this.item = item;
        
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.resetTrackInfoScroll();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.location;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
