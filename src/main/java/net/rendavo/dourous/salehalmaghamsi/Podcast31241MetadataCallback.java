/*
 * Fetcher callback tied to one audio item. onFileStored records the stored filename on the podcast
 * only for return codes -3 and -1, leaving it unchanged for any other code. onMetadata passes the
 * item and its metadata to Podcast31241.access$2700.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31241MetadataCallback
        implements Fetcher.LoadCallback {

    final Podcast31241 podcast;
    final AudioItem item;

    Podcast31241MetadataCallback(Podcast31241 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFileStored(String filename, int rc) {
        if (rc == -3 || rc == -1) {
            podcast.metadataFilename = filename;
        }
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        Podcast31241.access$2700(podcast, this.item, metadata);
    }
}
