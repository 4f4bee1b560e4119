/*
 * Callback for one metadata fetch about an AudioItem, holding the Podcast31233 instance and the
 * item it was created for.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * Passes loaded metadata for val$item on to podcast through showTrackInfoDialog.
 */
final class Podcast31233$15 implements Fetcher.LoadCallback {
    final AudioItem val$item;
    final Podcast31233 podcast;

    Podcast31233$15(Podcast31233 podcast2, AudioItem audioItem) {
        this.podcast = podcast2;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.podcast.showTrackInfoDialog(this.val$item, metadata);
    }

    /**
     * Only codes -3 and -1 store the message in fetchStatusMessage; every other code is ignored.
     */
    @Override
    public final void onStatus(String str, int i) {
        if (i == -3 || i == -1) {
            this.podcast.fetchStatusMessage = str;
        }
    }
}
