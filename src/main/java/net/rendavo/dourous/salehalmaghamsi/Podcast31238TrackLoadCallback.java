/*
 * Fetcher callback bound to one AudioItem: loaded metadata goes to Podcast31238.applyMetadata
 * together with the item, and a status of -3 or -1 records the URL as the owner's failed track
 * URL. Other status codes are ignored.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31238TrackLoadCallback implements Fetcher.LoadCallback {

    final Podcast31238 owner;
    final AudioItem item;

    Podcast31238TrackLoadCallback(Podcast31238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Podcast31238.applyMetadata(owner, item, metadata);
    }

    @Override
    public final void onStatus(String url, int errorType) {
        if ((errorType == -3) || (errorType == -1)) {
            owner.failedTrackUrl = url;
        }
    }
}

/* vim: set ts=4 sw=4 sts=4 et: */
