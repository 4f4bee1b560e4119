/*
 * Foreground IntentService that persists a registered AudioCacheMap. Each request looks the map up
 * by FILENAME, turns it into JSON and writes it through a temporary file, then broadcasts the
 * outcome locally. FILE_LOCK is shared with AudioCacheLoader and AudioCacheUpdater, so no file is
 * read or written while another writer is replacing it. foregroundNotification serves
 * AudioCacheUpdater too, which runs the same way.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCacheMap) to that file in
 * the app's files folder, as JSON. Replies SAVED, CANCELLED (no map registered under the name) or
 * ERROR, each with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    public static final String BROADCAST_SAVED = PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";

    /** Held by every reader and writer of cache files. */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes to the foreground as soon as it is created, since a service started
        // with startForegroundService has to call startForeground shortly after starting.
        startForeground(IdGenerator.nextId(), foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        String action;
        // A map that isn't registered under the name, or was unregistered before this request ran,
        // ends as CANCELLED and the file is not touched.
        if (cacheMap == null) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                writeCacheFile(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // The true also removes the notification when the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    /** Writes the map as JSON through a temporary file, so a reader never sees half a file. */
    static void writeCacheFile(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException, JSONException {
        // The JSON is built before FILE_LOCK is taken: toJson holds the map's own lock, and doing
        // it first keeps the file lock short and the two locks never nested.
        byte[] data = cacheMap.toJson().toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            File target = context.getFileStreamPath(filename);
            File temporary = new File(target.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temporary);
            try {
                out.write(data);
                // sync forces the bytes to storage before the rename, so the renamed file is
                // complete even if power is lost.
                out.getFD().sync();
            }
            finally {
                out.close();
            }
            // renameTo can fail when the target already exists, so the target is deleted and the
            // rename tried once more; if that fails too, the temporary file is removed and the
            // write throws. For a name n the temporary file is n.tmp in the same folder.
            if (!temporary.renameTo(target)) {
                target.delete();
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IOException("Unable to write " + target);
                }
            }
        }
    }

    /** The small notification of the cache writers, on AudioCacheService's "audio_cache" channel. */
    static Notification foregroundNotification(Context context) {
        // Channels exist only from Android O; creating a channel that already exists just updates
        // it, so doing this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance and no badge keep the notification quiet while the cache is written.
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.service_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
