/*
 * Fetcher callback for one item: error codes -3 and -1 record the local name as failed on the
 * podcast, and loaded metadata is passed to the podcast with the item.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackFetchCallback implements Fetcher.LoadCallback {

    final Podcast31248 podcast;

    final AudioItem item;

    TrackFetchCallback(Podcast31248 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String localName, int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            this.podcast.failedLocalName = localName;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackInfo) {
        podcast.onTrackMetadataLoaded(item, trackInfo);
    }
}
