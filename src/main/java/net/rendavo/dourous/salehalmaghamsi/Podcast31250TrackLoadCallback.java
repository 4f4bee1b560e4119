/*
 * Receives fetch results for one Podcast31250 item. Results -3 and -1 record the file name in the
 * activity, and loaded metadata goes to onTrackLoaded.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * Callback for the result of loading a track
 */
final class Podcast31250TrackLoadCallback implements Fetcher.LoadCallback {
    final Podcast31250 activity;
    final AudioItem item;
    Podcast31250TrackLoadCallback(Podcast31250 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void onStatus(String filename, int result) {
        // Only results -3 and -1 record the filename. Any other result leaves errorFilename
        // unchanged.
        if (result == -3 ||
            result == -1) {
            // For example, onStatus("a", -3) followed by onStatus("b", 5) leaves errorFilename as
            // "a": it names the latest recorded call, not the latest call.
            activity.errorFilename = filename;                            
        }
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // Uses the item fixed at construction, not whatever item is current when the load ends.
        activity.onTrackLoaded(item, metadata);
    }
}
