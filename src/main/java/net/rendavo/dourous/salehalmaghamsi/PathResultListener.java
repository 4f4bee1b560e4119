/*
 * Load callback that passes loaded metadata, together with its item, to the owner's
 * onTrackInfoLoaded. On error it keeps the bad HTML only for cause codes -3 and -1.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class PathResultListener implements Fetcher.LoadCallback {
    final Podcast31239 owner;
    final AudioItem item;
    PathResultListener (Podcast31239 paramPodcast31239, AudioItem paramAudioItem) {
        owner = paramPodcast31239;
        item = paramAudioItem;
    }
    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.onTrackInfoLoaded(item, trackMetadata);
    }
    @Override
    public final void onError(String lastBadHtml, int errorCause) {
        // Any other error cause is ignored, so lastBadHtml keeps its earlier value.
        if (errorCause == -3 || errorCause == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
