/*
 * Holds one track's download-cache record: a state, the cached file's path, whether the file is
 * kept, and the byte count so far. The state enum also turns itself into the label the screens
 * show, so a record needs only a Context to be displayed.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;

/** What the download cache knows of one track. */
public class CacheItem {
    /**
     * NONE: nothing known; READY: known, no file; QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR: the download's course; PLAYING, STREAMING, PAUSED, STOPPED: set by the screens.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

        /** The text the screens show for the state; STOPPED, READY and NONE have none. */
        public String getLabel(Context context) {
            // Each labelled state maps to its own string resource, looked up through the given
            // Context.
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.cache_state_queued);
                case DOWNLOADING:
                    return context.getString(R.string.cache_state_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.cache_state_downloaded);
                case CANCELLED:
                    return context.getString(R.string.cache_state_cancelled);
                case ERROR:
                    return context.getString(R.string.cache_state_error);
                case PLAYING:
                    return context.getString(R.string.cache_state_playing);
                case STREAMING:
                    return context.getString(R.string.cache_state_streaming);
                case PAUSED:
                    return context.getString(R.string.cache_state_paused);
                // The remaining states get an empty string, never null.
                default:
                    return "";
            }
        }
    }

    /**
     * Every new record starts as NONE, including the one empty() returns.
     */
    public CacheState state = CacheState.NONE;
    /** The cached file's path, once a download has been started. */
    public String fileName;
    /** The cached file is kept. */
    public boolean retained;
    /** Bytes downloaded so far; -1 when unknown. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
