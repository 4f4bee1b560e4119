/*
 * Relays a metadata fetch for one audio item back to its owning Podcast31226. Status codes -3 and
 * -1 store the message as the owner's error text, and a loaded result opens the track info dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31226$15 implements Fetcher.LoadCallback {
final Podcast31226 outer;
final  AudioItem item;

    Podcast31226$15(final Podcast31226 podcast, final AudioItem item) {
        super();
        this.outer = podcast;
        this.item = item;
        
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Any other code leaves errorMessage unchanged.
        if (code == -3 || code == -1) {
            this.outer.errorMessage = message;
        }
    }

    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfoDialog(this.item, trackMetadata);
    }
}
