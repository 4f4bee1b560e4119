/*
 * Handles one track info reply for a given item. It fills the owning Podcast31230's six info
 * fields from the item and the reply, pushes them to the dialog, and then shows it. The steps must
 * run in this order, because each one reads what the step before it wrote.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31230TrackInfoCallback implements TrackInfoListener {
    private final Podcast31230 outer;
    private final AudioItem item;

    Podcast31230TrackInfoCallback(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Discards managed dialog 3 and clears the pending fetch before any field changes.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.infoTitle = this.item.title;
        // A null reply still opens the dialog. Artist, album and year become empty strings, while
        // title and description still come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        // Runs only after all six assignments, since updateTrackInfo reads the fields at that
        // moment. The scroll reset then precedes showDialog(2), so the dialog opens at its top.
        outer.updateTrackInfo();
        outer.infoAvailable = true;
        outer.resetTrackInfoScroll();
        outer.showDialog(2);
    }


}
