/*
 * Runnable that replaces dialog 3 on a Podcast31230 with dialog 2, filling the info title and
 * description from an AudioItem and clearing the other info fields.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoRefresh implements Runnable {
    final Podcast31230 outer;
    final AudioItem item;

    TrackInfoRefresh(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.resetTrackInfoScroll();
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        outer.updateTrackInfo();
        // The flag is set after updateTrackInfo has run and just before dialog 2 is shown.
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
