/*
 * Foreground IntentService that records one finished download straight into a named cache file. It
 * checks the action and the three extras, then finds the map: the registered one, else one loaded
 * from the file, else a new one. It marks the entry retained and DOWNLOADED with its path, saves
 * it through AudioCacheSaver.writeCacheFile, and answers with a local broadcast that echoes the
 * request's extras.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: action
 * SET_DOWNLOADED marks KEY (the URI) DOWNLOADED with its file PATH in the map of
 * AUDIO_CACHE_FILENAME (the registered map, else the file's contents, else a new map) and saves
 * that file. Replies SAVED, CANCELLED (nothing to record) or ERROR, each with all the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    public static final String ACTION_SET_DOWNLOADED = PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + ".AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = PREFIX + ".extra.KEY";
    public static final String EXTRA_PATH = PREFIX + ".extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.nextId(), AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        // Any other action, or a missing or empty filename, key or path, ends as CANCELLED without
        // touching a map or file.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                // A registered map is changed in place, so its status listener hears the change
                // and its other holders see it at once.
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    File file = getFileStreamPath(filename);
                    // A map read from the file or made new here is dropped after saving, so only
                    // the file keeps the change.
                    cacheMap = file.isFile() ? AudioCacheLoader.readCacheFile(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                cacheMap.setFilePath(key, path);
                // Retained makes isAvailable true for the entry whatever its state.
                cacheMap.setRetained(key, true);
                // setStatus comes last because only it notifies and trims, so the listener sees an
                // entry that already has its path.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from an unknown state name when the file is
                // read.
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a listener can match the reply to its request by KEY.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
