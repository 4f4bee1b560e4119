/*
 * Receives the status and the result of one metadata fetch for a single item. It records certain
 * status messages on the owning Podcast31230 and opens the track info dialog for that item when
 * metadata arrives.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31230TrackLoadCallback implements Fetcher.LoadCallback {
    private final AudioItem item;
    private final Podcast31230 outer;

    Podcast31230TrackLoadCallback(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message, and both do the same thing. For example, code -2
        // or 0 returns with trackErrorMessage unchanged.
        if (code != -3) {
            if (code != -1) {
                return;
            }
            this.outer.trackErrorMessage = message;
            return;
        }
        this.outer.trackErrorMessage = message;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.outer.showTrackInfoDialog(this.item, trackMetadata);
    }
}
