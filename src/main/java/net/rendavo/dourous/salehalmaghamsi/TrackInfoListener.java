/*
 * Single-method callback that TrackInfoTask calls on the main thread.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** Receives a track's tags; null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
