/*
 * IntentService that turns a cache file name into a registered AudioCacheMap on its worker thread,
 * one request at a time. The request's FILENAME is resolved in the app's private files folder,
 * read under AudioCacheSaver's lock, parsed from JSON and handed to AudioCacheService. The outcome
 * goes back to listeners in the same process as a local broadcast.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and
 * registers it with AudioCacheService.registerCacheMap before replying LOADED. Other replies:
 * FILE_NOT_FOUND, CANCELLED (no filename) and ERROR (unreadable file). Every reply carries
 * FILENAME and MERGE_AND_DELETE as given; the file itself is left alone (AudioCacheService deletes
 * a merged file).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    public static final String BROADCAST_LOADED = PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + ".AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = PREFIX + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // Both null and empty names end as CANCELLED before any file access.
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_CANCELLED;
        }
        else {
            File file = getFileStreamPath(filename);
            if (!file.isFile()) {
                action = BROADCAST_FILE_NOT_FOUND;
            }
            else {
                try {
                    // The map is registered only after the whole file has parsed, so an unreadable
                    // file never replaces a map that is already registered.
                    AudioCacheService.registerCacheMap(filename, readCacheFile(file));
                    action = BROADCAST_LOADED;
                }
                catch (IOException | JSONException | IllegalArgumentException e) {
                    action = BROADCAST_ERROR;
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is echoed unchanged, or false when absent; this service never acts on
        // it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** A new map (AudioCacheService's size, no callbacks) holding the file's entries. */
    static AudioCacheMap readCacheFile(File file) throws IOException, JSONException {
        byte[] data;
        // The lock keeps this read from overlapping AudioCacheSaver.writeCacheFile, which renames
        // its temporary file over this one.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                data = Playlist.readAll(in);
            }
            finally {
                in.close();
            }
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // putAll does not trim, so a file holding more entries than the default size loads whole.
        cacheMap.putAll(new JSONObject(new String(data, "UTF-8")));
        return cacheMap;
    }
}
