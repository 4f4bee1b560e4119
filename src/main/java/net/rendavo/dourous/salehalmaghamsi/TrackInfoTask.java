/*
 * Abstract AsyncTask base: a subclass does the background fetch, and completion is then reported
 * on the main thread. The constructor chosen decides the receiver. A Callback gets the
 * TrackMetadata that the background step returned, while a TrackInfoListener gets whatever the
 * trackInfo field holds at that point.
 */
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
    /**
     * Not final because the listener constructor sets it after delegating to the other
     * constructor.
     */
    private TrackInfoListener listener;
    /** The file's tags, for a TrackInfoListener; null when they could not be read. */
    TrackInfo trackInfo;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** The listener gets the file's tags instead of its metadata. */
    protected TrackInfoTask(TrackInfoListener listener) {
        // The cast selects the Callback constructor and leaves callback null, so only the listener
        // is notified.
        this((Callback) null);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callback != null) {
            callback.onTrackInfo(metadata);
        }
        if (listener != null) {
            // Reads the trackInfo field, not the metadata argument; it is null unless something
            // set it before this runs.
            listener.onTrackInfo(trackInfo);
        }
    }
}
