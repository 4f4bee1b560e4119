/*
 * Tracks per-URI download and cache state for audio files in one active AudioCacheMap, one map per
 * named cache file, and drives separate downloader, loader, saver and updater services through
 * intents. Results come back as local broadcasts that the four inner receivers turn into map
 * updates and re-send as this service's own AudioCache.broadcast actions. Maps sit in a static
 * registry keyed by cache filename, so a map can outlive one service instance and callbacks are
 * re-pointed on reuse. Saves and loads are deduplicated through pendingSaveFilename and
 * pendingLoadFilename. A foreground notification stays up while activeDownloadCount is positive,
 * and the map is saved when that count drops to zero.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistHolder so callers bound through ServiceBinder can query status and progress
 * directly, while intent actions cover callers that only start the service.
 */
public class AudioCacheService extends Service implements PlaylistHolder {

    /**
     * Name of the cache file whose map is active. It starts empty, so the first selectCache merges
     * any entries gathered before a file was chosen.
     */
    private String currentFilename = "";
    /**
     * Name of a load waiting for a save to finish; it is cleared whenever a load for that name
     * starts or a save result arrives.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight. Another save for the same name is skipped until a SAVED,
     * CANCELLED or ERROR result for it clears this back to "". It is null until onCreate sets it.
     */
    private String pendingSaveFilename;
    /**
     * Name of the load started through startLoader that has not reported back yet. startLoader
     * ignores repeat requests for this name.
     */
    private String pendingLoadFilename;

    /**
     * Static registry shared by every service instance and by the receivers. It is created lazily
     * in registerCacheMap, so findCacheMap returns null before the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate and
     * onDestroy use the null check to avoid registering or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by every map status change and by merges; hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED result for the pending save arrives, not when the save starts.
     */
    private long lastSaveTime;

    /**
     * Optional extra listener that cacheStatusListener forwards to after broadcasting, when it is
     * non-null.
     */
    private StatusChangeListener statusListener;
    /**
     * URIs whose downloads this service is tracking. The set is reset to null whenever removals
     * leave it empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForeground calls made for downloads. Completion paths decrement it and clamp
     * it at 0, and reaching 0 triggers the save and the removal of the notification.
     */
    private int activeDownloadCount;

    /**
     * Given to every map this service activates, so a file deletion performed inside the map is
     * reported with the same DELETED or ERROR broadcasts as deleteCache uses.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built with no status listener; onCreate attaches cacheStatusListener. This lets the getters
     * answer before any cache file has been selected.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);

    /**
     * Installed on whichever map is active. Stamping lastChangeTime here is what makes
     * saveCacheIfChanged and ONLY_IF_CHANGED saves see a map change as unsaved.
     */
    private StatusChangeListener cacheStatusListener = new StatusChangeListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Value passed as the first constructor argument of every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Like the other query methods below, delegates to the active map and uses the fallback only
     * when cacheMap is null, which in this class happens only after onDestroy.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        else {
            return "";
        }
    }

    public String getDisplayName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(fromUri);
        }
        else {
            return "";
        }
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        else {
            return "";
        }
    }

    public boolean isAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        else {
            return false;
        }
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        else {
            return false;
        }
    }

    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * -1 is returned only when there is no active map; otherwise the map's own value is passed
     * through.
     */
    @Override
    public int getProgress(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(fromUri);
        }
        else {
            return -1;
        }
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * newFilename must be non-null, since its length is read first; an empty name or the current
     * name does nothing. Example: with currentFilename "" and a later call for "a",
     * switchCache("a", true) folds the entries gathered so far into a's registered map. A later
     * call for "b" registers and saves a's map under "a", then switches to "b" without merging.
     */
    public void selectCache(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap == null || !newFilename.equals(currentFilename)) {
                if (cacheMap != null) {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        switchCache(newFilename, true);
                    }
                    else {
                        registerCacheMap(currentFilename, cacheMap);
                        saveCache(currentFilename);
                        switchCache(newFilename, false);
                    }
                }
                else {
                    switchCache(newFilename, false);
                }
            }
        }
    }

    /**
     * Starts a loader run flagged MERGE_AND_DELETE, whose LOADED result folds the other file's
     * entries into the active map and removes that file. It bypasses startLoader, so
     * pendingLoadFilename is not touched.
     */
    public void requestMerge(String newFilename) {
        if (newFilename.length() > 0) {
            // check if we have already requested this filename and it doesn't have a cache file
            boolean notFound = false;
            if (newFilename != null && newFilename.length() > 0) {
                // The flag notfound_<name> is written by markNotFound after a merge or a failed
                // lookup. Nothing in this class clears it, so a marked file is never requested
                // again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + newFilename, false);
                }
            }
            if (!notFound && !newFilename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, newFilename);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the URI is cached and storage is writable, before the asynchronous delete
     * has finished. The outcome is reported later by a DELETED or ERROR broadcast. An empty stored
     * path still returns true with no change.
     */
    public boolean deleteCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                StorageUtils.isExternalStorageWritable() && cacheMap.isCached(fromUri)) {
            final String filename = fromUri;
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File newFile = new File(filePath);
                if (newFile.exists()) {
                    // The callback runs only when the background delete finishes; on success the
                    // item becomes READY and not retained, so it can be downloaded again.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setRetained(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                }
                else {
                    // The file is already gone, so the item is reset synchronously and no DELETED
                    // broadcast is sent.
                    cacheMap.setRetained(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Plain download that never overwrites and carries no autoplay PendingIntent.
     */
    public boolean download(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending or its cached file still exists (the item is
     * set READY and ALREADY_IN_CACHE is broadcast). Returns false with no map, an empty URI or
     * unwritable storage. A cached item whose file is missing falls through and is downloaded
     * again.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        else if (!overwrite && cacheMap.isCached(fromUri)) {
            String fileName = cacheMap.getFilePath(fromUri);
            File newFile = new File(fileName);
            if (newFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, fileName);
                return true;
            }
        }

        if (!StorageUtils.isExternalStorageWritable()) {
            return false;
        }

        // Setting QUEUED before the downloader starts lets cancelDownload, which accepts QUEUED or
        // DOWNLOADING, cancel a download that has not begun.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Creates the cache directory so the downloader can write into it; the result of mkdirs is
        // not checked.
        File cacheFileDir = new File(cacheMap.getCacheDirectory());
        cacheFileDir.mkdirs();

        // The generated path is stored on the item first, and the TO_PATH extra below reads it
        // back from the map.
        String filePath = cacheMap.generateFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file active now. FileDownloaderReceiver compares this
        // tag with currentFilename to decide whether the result belongs to the active map or must
        // be written into another file through AudioCacheUpdater.
        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.OVERWRITE", false);
        // Response types the downloader is told are unacceptable for an audio file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("net.rendavo.dourous.salehalmaghamsi.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // Each started download calls showForegroundNotification once, which increments
        // activeDownloadCount, so the count tracks downloads started here.
        Notification notification =
                getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        startService(downloadIntent);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * False for a null URI or while no download is tracked, because pendingDownloads is null then.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a CANCEL to the downloader. Status and counters change
     * later, when the CANCELLED broadcast comes back.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * These setters do nothing when there is no active map.
     */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setRetained(String fromUri, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setRetained(fromUri, retained);
        }
    }

    public void setProgress(String fromUri, int bytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, bytes);
        }
    }

    public void setProgressAndStatus(String fromUri, int bytes, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, bytes, status);
        }
    }

    /**
     * Always saves the active map, even when saveFilename is not currentFilename; startSaver then
     * also registers the active map under saveFilename.
     */
    private void saveCache(String saveFilename) {
        startSaver(saveFilename, cacheMap);
    }

    /**
     * A registered map is reused with callbacks re-pointed to this instance, and with addExisting
     * set the current map is merged into it. With no registered map, a fresh map is created,
     * registered and loaded from disk, and the old map's entries are not carried over even when
     * addExisting is true.
     */
    private void switchCache(String newFilename, boolean addExisting) {
        AudioCacheMap newCacheMap = findCacheMap(newFilename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            // Registering the empty map before the loader starts lets other code find a map under
            // this name while the load is still running.
            registerCacheMap(newFilename, cacheMap);
            // When LOADED arrives for the current name, the loader receiver calls switchCache
            // again, which merges this map into whatever map is registered under the name by then.
            startLoader(newFilename);
        }
        else {
            // Maps in the static registry can outlive the service instance that created them, so
            // callbacks are always re-pointed to this instance.
            newCacheMap.deleteCallback = mapDeleteCallback;
            newCacheMap.statusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself.
            if (addExisting && cacheMap != null && newCacheMap != cacheMap) {
                // merge the current cache map into the new one
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        currentFilename = newFilename;
    }

    /**
     * ArraySet ignores duplicates, so a URI added by both startDownload and the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Increments the count on every call, even when already in the foreground; reusing the same id
     * replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Every broadcast helper goes through LocalBroadcastManager, so only receivers inside this app
     * process get the intents.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChanged(String fromUri, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name under EXTRA_STATUS, and the URI travels
        // under EXTRA_FILE rather than EXTRA_FROM_URI.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, for failures that are not tied to a file.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Hands bound clients this instance wrapped in a new ServiceBinder on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final AudioCacheService service = this;
        return new ServiceBinder<AudioCacheService>(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before any notification is posted on Android O and later; its id
        // matches the one used in getNotificationBuilder. It is kept low-importance, hidden on the
        // lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the field-initialised map only when it is missing or is the shared placeholder;
        // an existing real map keeps its entries.
        if (cacheMap == null || cacheMap == AudioCacheMap.placeholder) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
        }
        // The status listener is attached here rather than in the field initializer, so map status
        // changes are broadcast only once localBroadcastManager exists.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance. Registering the saver and loader
        // receivers also resets the matching pending name to "", so dedup checks compare against a
        // non-null value.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since getAction() is dereferenced immediately.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to the current cache file; if that is empty
            // too, startSaver ignores the request.
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((saveFilename == null || saveFilename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                saveFilename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change or merge is newer
            // than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(saveFilename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                loadFilename = currentFilename;
            }

            startLoader(loadFilename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are optional and default to false, false and
            // null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // more start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Repeat requests for the name already being loaded are dropped. Example: two LOAD_CACHE
     * intents for "a" in a row start one loader run, and a third is accepted only after LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR resets pendingLoadFilename.
     */
    void startLoader(String loaderFilename) {
        if (loaderFilename != null && loaderFilename.length() > 0) {
            if (!loaderFilename.equals(pendingLoadFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, loaderFilename);
                pendingLoadFilename = loaderFilename;
                startService(intent);
                if (loaderFilename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Requires a non-empty name and a non-null map, and skips the request when the same name is
     * already being saved.
     */
    private void startSaver(String saveFilename, AudioCacheMap saveCacheMap) {
        if (saveFilename != null && saveFilename.length() > 0 && saveCacheMap != null) {
            if (!saveFilename.equals(pendingSaveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // make sure the cache map is registered before the save
                registerCacheMap(saveFilename, saveCacheMap);
                intent.putExtra(EXTRA_FILENAME, saveFilename);
                pendingSaveFilename = saveFilename;
                // ContextCompat starts the saver as a foreground service on Android O and later
                // and as a normal service below, because background starts are restricted there.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Built once and reused; progress updates modify the content text and progress bar of this
     * shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves only if changed on both paths: directly when an instance is at hand, otherwise through
     * a SAVE_CACHE intent carrying ONLY_IF_CHANGED.
     */
    static void requestSave(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveCacheIfChanged();
        }
        else {
            Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves the active map under currentFilename; with an empty currentFilename startSaver ignores
     * the call.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            long saveTime = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The receivers are unregistered first, so a save started below finishes without this instance
     * hearing its result, and clearing pendingSaveFilename keeps that final save from being
     * skipped as a duplicate. The map is detached from this instance because it can live on in the
     * static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private static final String ACTION_PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + ".AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_START = ACTION_PREFIX + ".AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + ".AudioCache.action.DELETE";

    public static final String EXTRA_FILENAME = ACTION_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = ACTION_PREFIX + ".extra.ONLY_IF_CHANGED";

    public static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + ".AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + ".AudioCache.broadcast.SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + ".AudioCache.broadcast.ERROR";
    public static final String ACTION_BROADCAST_CANCELLED = ACTION_PREFIX + ".AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = ACTION_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_BROADCAST_DOWNLOADED = ACTION_PREFIX + ".AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_DELETED = ACTION_PREFIX + ".AudioCache.broadcast.DELETED";
    public static final String ACTION_BROADCAST_STATUS_CHANGE = ACTION_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_FROM_URI = ACTION_PREFIX + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = ACTION_PREFIX + ".extra.TO_PATH";
    public static final String EXTRA_STATUS = ACTION_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILE = ACTION_PREFIX + ".extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = ACTION_PREFIX + ".extra.ERROR_MESSAGE";
    /**
     * Preference key prefix, combined with a filename, under the "AudioCacheService" preferences.
     */
    public static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Acts only on results whose filename equals pendingSaveFilename, so results for any other
     * name are ignored. Every outcome clears the pending save and then starts the queued load, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Stamped when the result arrives, so hasChangedSinceSave stays false until
                    // the next status change after this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFilename = "";
                    // if there is a queued load, then start loading it
                    // now that the saving of the previous file has finished
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads, accepted only for the current file, and merge loads started by
     * requestMerge, which are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0) {
                            // The merge is skipped when the loaded file is the current one, and
                            // also when no map is registered under its name.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cacheMap = findCacheMap(filename);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteCallback = mapDeleteCallback;
                                        cacheMap.statusListener = cacheStatusListener;
                                        // The active map is folded into the loaded map, which then
                                        // becomes active and is re-registered under the current
                                        // name, so the current file now holds both sets of
                                        // entries.
                                        if (cacheMap != AudioCacheService.this.cacheMap &&
                                                AudioCacheService.this.cacheMap != null) {
                                            // merge the current cache map into the loaded one
                                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = cacheMap;
                                        registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the merged source file is deleted there in
                                    // the background, and the result is not used.
                                    File fileToDelete = getFileStreamPath(filename);
                                    final String filePath = fileToDelete.getAbsolutePath();

                                    if (fileToDelete.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                                // the result is not used
                                            }
                                        });
                                        task.execute(filePath);
                                    }

                                    // Marking the name keeps requestMerge from asking for this
                                    // file again, and removing its map drops it from the registry.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }

                                    deleted = true;
                                }
                            }
                        }
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // The loaded map is registered by now, so switchCache merges the map that
                        // was active during the load into it and makes it active.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are not broadcast and leave pendingLoadFilename alone.
                if (!mergeAndDelete && filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of writing a finished download into a cache file that was not current,
     * after FileDownloaderReceiver forwarded it to AudioCacheUpdater. Such results use the KEY and
     * PATH extras instead of FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired here because the download finished for a
                    // non-current file; a cancelled PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only downloads tracked as pending take part in the foreground count;
                    // untracked ones only get the DOWNLOADED broadcast.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // The last tracked download to finish saves the active map and removes the
                        // notification; clamping at 0 absorbs more completions than counted
                        // starts.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }

                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Passing a null map removes the entry, and a null or empty name is ignored. Because the
     * registry is static, every service instance and receiver sees the change.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * apply() writes the flag asynchronously; a null or empty filename is not recorded.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String saveTag = AudioCacheService.PREF_NOTFOUND_PREFIX + filename;
                    editor.putBoolean(saveTag, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A result counts as current when its AUDIO_CACHE_FILENAME tag matches currentFilename. A
     * result for another file is still applied when the active map has the URI. In this class
     * cacheMap is nulled only in onDestroy, after this receiver is unregistered, so cacheMap is
     * non-null here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = intentFilename != null && intentFilename.equals(currentFilename);
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as pending even when this instance did not start the
                        // download, so later results are treated as tracked.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item retained, the flag that deleteCache clears, and sets it
                        // to DOWNLOADED.
                        cacheMap.setRetained(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Current-file downloads count as pending even when their URI is not in
                        // the set, so they always decrement activeDownloadCount.
                        boolean pending = false;
                        if (isCurrent || isDownloadPending(fromUri)) {
                            pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            activeDownloadCount--;
                            // When no counted downloads remain, the map is saved if it changed and
                            // the service leaves the foreground.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any download tagged with another cache file, even if the block
                    // above also applied it to the active map. It needs non-empty file, URI and
                    // path values, and the updater's outcome returns through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, autoplay included, are copied
                                // over before KEY and PATH are set, so the updater receives them
                                // unchanged.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.KEY", fromUri);
                            updaterIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }

                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isAvailable(fromUri)) {
                        long bytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (filePath != null) {
                            // Shows only the last path segment, split on '/' or else '\\'.
                            // Example: "/x/y/talk.mp3" becomes "talk.mp3", and a path with no
                            // separator is shown whole.
                            int i = filePath.lastIndexOf('/');
                            if (i < 0) {
                                i = filePath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filePath.substring(i + 1);
                            }
                            else {
                                filename = filePath;
                            }
                        }
                        // The long byte counts are cast to int for setProgress, so counts above
                        // Integer.MAX_VALUE wrap. A missing TOTAL_BYTES gives 0, so both values
                        // are 0 until it arrives.
                        Notification notification =
                                getNotificationBuilder().setContentText(filename)
                                        .setProgress((int) maxBytes, (int) bytes, false)
                                        .build();
                        // Reusing the foreground notification id updates the ongoing notification
                        // in place rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The item becomes CANCELLED, and pending and counter bookkeeping happen only
                    // for current or tracked downloads, as in the DOWNLOADED branch.
                    if (isCurrent || cacheMap.isAvailable(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isAvailable(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A downloader message is re-sent under EXTRA_FILE; without a message the
                        // generic error broadcast is sent.
                        String intentMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (intentMessage != null && intentMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, intentMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a transfer has begun, using the same FROM_URI and
     * TO_PATH extras as DOWNLOADED.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static final String ACTION_BROADCAST_DOWNLOADING = ACTION_PREFIX + ".AudioCache.broadcast.DOWNLOADING";
}
