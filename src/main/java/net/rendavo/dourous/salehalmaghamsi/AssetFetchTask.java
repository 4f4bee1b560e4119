package net.rendavo.dourous.salehalmaghamsi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title and bitrate tags of a file in the app's assets. */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetFetchTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = files[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        metadata.online = 1;
        return metadata;
    }
}
