/*
 * Callback through which a cache map reports each entry's new status.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** Told of every status change in an AudioCacheMap. */
public interface StatusChangeListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
