/*
 * Fallback when fetched track info is unavailable: it closes dialog 3, resets and prepares the
 * owner's info, fills only the title and URL from the item, leaves the other fields empty, marks
 * the info ready and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31238FallbackRunnable implements Runnable {

    final Podcast31238 owner;
    final AudioItem item;

    Podcast31238FallbackRunnable(Podcast31238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast31238.resetTrackInfo(owner);
        Podcast31238.prepareDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        Podcast31238.refreshDetails(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

}

/* vim: set ts=4 sw=4 sts=4 et: */
