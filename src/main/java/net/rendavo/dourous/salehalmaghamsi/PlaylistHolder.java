/*
 * Lets rows read a track's download progress and state by its uri.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** Where a playlist's rows read each track's download state. */
public interface PlaylistHolder {
    int getProgress(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
