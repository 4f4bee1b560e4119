/*
 * Store of download-cache entries, one CacheItem per track URI, with every access synchronized.
 * Entries sit in a LinkedHashMap kept in access order, so the first entry is always the least
 * recently used. Setters create entries on demand. Status changes and merges then call trim, which
 * evicts from the front past maxSize, deletes the evicted files outside the lock and reports each
 * one to deleteCallback. Status changes also go to statusListener once the lock is let go, and
 * toJson and putAll convert to and from the JSON that AudioCacheSaver and AudioCacheLoader store.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by track URI, in least recently used order. Past its size
 * the oldest entry goes, and its cached file is deleted.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that stands for "no map yet". */
    public static final AudioCacheMap placeholder = new AudioCacheMap(0, null);

    /**
     * Both callbacks are public fields read without the lock, so they can be swapped at any time;
     * a null one is skipped.
     */
    public DeleteCallback deleteCallback;
    public StatusChangeListener statusListener;
    /**
     * Zero or less means no limit: trim then never evicts, as with the placeholder.
     */
    private final int maxSize;
    /**
     * The true argument orders by access: every get, including those of the read-only queries
     * below, moves that entry to the most recently used end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.rendavo.dourous.salehalmaghamsi/cache/audio").getPath();
    }

    /** A new file in the cache directory for the URI, named after its last path segment. */
    public synchronized String generateFilePath(String fromUri) {
        String name = getDisplayName(fromUri);
        // The hex hash of the whole URI keeps two URIs with the same last segment apart unless
        // their hashes collide; .../a/ep1.mp3 and .../b/ep1.mp3 both end in "_ep1.mp3" but take
        // their prefixes from different hashes. Nothing is created or recorded here.
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public String getDisplayName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path, such as a bare host, falls back to the whole URI string.
        return name != null ? name : fromUri;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : null;
    }

    /** The URI has a downloaded file. */
    public synchronized boolean isAvailable(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A retained entry counts as available whatever its state, as long as it has a file name.
        return item != null && item.fileName != null && (item.retained || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /** The map has an entry with a file for the URI, downloaded or not yet. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName != null;
    }

    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URIs get CacheItem.empty() and, unlike the setters, add no entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        // -1 means the URI has no entry.
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            entry(fromUri).state = status;
        }
        // The listener is called after the lock is let go, so a listener that calls back into the
        // map does not run inside its lock.
        notifyStatus(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int bytes, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            item.progress = bytes;
            item.state = status;
        }
        notifyStatus(fromUri, status);
    }

    /**
     * Unlike the status setters, this and the next two setters neither trim nor notify, so an
     * entry they add can leave the map above maxSize until the next status change or merge.
     */
    public synchronized void setProgress(String fromUri, int bytes) {
        entry(fromUri).progress = bytes;
    }

    public synchronized void setRetained(String fromUri, boolean retained) {
        entry(fromUri).retained = retained;
    }

    public synchronized void setFilePath(String fromUri, String filePath) {
        entry(fromUri).fileName = filePath;
    }

    /** Adds the other map's entries that this one lacks; an entry known to both keeps this one's. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied out under its own lock, then this map is changed under its lock,
        // so the two locks are never held together and two maps merging into each other can't
        // deadlock.
        Map<String, CacheItem> added = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                added.put(e.getKey(), e.getValue());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : added.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    // The entry is copied so the two maps never share a mutable CacheItem; new
                    // keys go to the most recently used end, so trim evicts this map's own oldest
                    // entries first.
                    items.put(e.getKey(), copy(e.getValue()));
                }
            }
        }
        trim();
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Iterating does not count as access, so writing JSON leaves the order unchanged.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // org.json drops a key whose value is null, so an entry without a file is stored
            // without fileName and read back as null by putAll.
            json.put(e.getKey(), new JSONObject().put("state", item.state.name())
                    .put("fileName", item.fileName).put("retained", item.retained).put("progress", item.progress));
        }
        return json;
    }

    synchronized void putAll(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException, which the loaders report as
            // ERROR.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.fileName = o.optString("fileName", null);
            item.retained = o.optBoolean("retained");
            // Entries read from JSON are added in the JSON object's key order and are not trimmed.
            item.progress = o.optInt("progress", -1);
            items.put(key, item);
        }
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState status) {
        trim();
        StatusChangeListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /** Drops the least recently used entries past the size, deleting their files. */
    private void trim() {
        while (true) {
            String uri;
            CacheItem item;
            synchronized (this) {
                // Checked again on every pass, with one eviction per pass, until the size fits.
                if (maxSize <= 0 || items.size() <= maxSize) {
                    return;
                }
                // In access order the first entry is the least recently used.
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                uri = eldest.getKey();
                item = eldest.getValue();
                items.remove(uri);
            }
            // The file is deleted after the lock is let go, so slow storage does not hold up other
            // callers; the callback hears whether the delete worked.
            if (item.fileName != null) {
                boolean deleted = new File(item.fileName).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(uri, item.fileName, deleted);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.fileName = from.fileName;
        item.retained = from.retained;
        item.progress = from.progress;
        return item;
    }
}
