/*
 * Background task that opens an asset's file descriptor with MediaMetadataRetriever and turns its
 * tags into two results. The text tags go into a TrackInfo stored in trackInfo, and a
 * TrackMetadata with the title and bitrate is what doInBackground returns. Any runtime failure
 * while reading yields null, and the retriever and descriptor are released either way.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags (title, artist, album, year, genre, bitrate) of a file in the app's assets. */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetFetchTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public AssetFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; the offset and length pick the asset's bytes out
            // of the larger file that holds it.
            AssetFileDescriptor afd = files[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            trackInfo = tagsFrom(retriever);
            // Tags go into trackInfo before the metadata is built, so a failure in fromRetriever
            // still leaves trackInfo set while the task returns null.
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            // This also catches the NumberFormatException of a non-numeric bitrate tag.
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here on success and on failure, so the caller must not
                // use it after passing it in.
                files[0].close();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    static TrackMetadata fromRetriever(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        metadata.songTitle = title != null ? title : "";
        // The tag is in bits per second, so "128000" becomes 128; a missing tag gives 0.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        metadata.online = 1;
        return metadata;
    }

    /** The title, artist, album, year and genre tags; a missing tag is null. */
    static TrackInfo tagsFrom(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
