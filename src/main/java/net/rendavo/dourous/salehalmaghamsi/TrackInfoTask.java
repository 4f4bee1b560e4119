package net.rendavo.dourous.salehalmaghamsi;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to the callback on the main
 * thread; null when it could not be had.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {
    public interface Callback {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callback != null) {
            callback.onTrackInfo(metadata);
        }
    }
}
