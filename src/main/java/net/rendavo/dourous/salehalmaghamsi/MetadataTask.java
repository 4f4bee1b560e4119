/*
 * Opens a remote uri with MediaMetadataRetriever in the background, stores what
 * AssetFetchTask.tagsFrom reads in trackInfo, and returns what AssetFetchTask.fromRetriever
 * builds.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags (title, artist, album, year, genre, bitrate) of a remote file. */
public class MetadataTask extends TrackInfoTask<String> {
    public MetadataTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            trackInfo = AssetFetchTask.tagsFrom(retriever);
            return AssetFetchTask.fromRetriever(retriever);
        } catch (RuntimeException e) {
            // A uri that can't be opened or read gives null rather than an exception; the
            // retriever is released either way.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
