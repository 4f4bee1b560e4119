/*
 * Callback for a metadata fetch about one audio item: on error codes -3 and -1 it keeps the
 * returned text in the owner's lastBadHtml, and on success it passes the item and its metadata to
 * the owner's track-info dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31240$15 implements Fetcher.LoadCallback {
    final AudioItem audioItem;
    final Podcast31240 owner;

    Podcast31240$15(Podcast31240 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatus(String str, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = str;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.owner.showTrackInfoDialog(this.audioItem, trackMetadata);
    }
}
