/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome through local broadcasts and records a status in shared preferences. Callers build
 * an intent (createLoadIntent for loads), start the service, and listen for broadcast actions
 * built from getActionPrefix(). A load reads a saved playlist and accepts it only if it is young
 * enough. An expand builds a new playlist from the last loaded one plus string-array resources and
 * may then save it, while a save writes the static loaded playlist; the static loadedPlaylist
 * links these steps, since broadcastPlaylist sets it and expand and save read it.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31224_PlaylistManager extends IntentService {

    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy, on the main thread, cancel them while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a cancel intent arrives; the load and expand branches check it alongside the loader
     * and expander states.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts
     * report it in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Last playlist broadcast as loaded or expanded, shared by all instances and read by expand
     * and save requests.
     */
    private static Playlist loadedPlaylist;

    private static final String ACTION_PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31224.PlaylistManager.";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREF_FILE = "net.rendavo.dourous.salehalmaghamsi.Podcast31224.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use the action prefix with the "Podcast31224." segment removed, giving
     * "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.".
     */
    private static final String EXTRA_PREFIX = ACTION_PREFIX.replace("Podcast31224.", "");

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    public Podcast31224_PlaylistManager() {
        super("Podcast31224_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a load started this way accepts a
     * saved playlist however old; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;

        result = new Intent(ACTION_LOAD, null, context, Podcast31224_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without a service
     * instance; with no stored value the result is UNKNOWN. A stored string that names no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result;
        SharedPreferences prefs;

        result = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; the key "STATUS" equals PREF_STATUS,
     * which getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat;

        stat = getStatus(context);

        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat;

        stat = getStatus(context);

        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and the
     * saved timestamp is within maxAgeMillisecs; otherwise it returns null with the status set to
     * STALE, ERROR_LOADING or NOT_FOUND. A cancelled load leaves the status at LOADING for the
     * caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result;
        long current, age;

        result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = current - loader.timestamp;
                    // Example: a playlist stamped two hours ago has age 7200000, within a one-day
                    // limit of 86400000, so it is FRESH; a timestamp in the future gives a
                    // negative age and is STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the fresh playlist before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * Any null or empty input, or an IOException from the write, ends in ERROR_SAVING with an
     * error broadcast; only a successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Podcast31224_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left to finish; a pending or running load, and any
        // pending or running expand, are cancelled as the service ends.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename, playlistId;
        Resources resources;
        Intent broadcastIntent;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist playlist, currentPlaylist;
        String[] files, titles, descriptions, trackTypes;
        boolean savePlaylist;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or absent filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // default maximum age is one day
                playlist = loadPlaylist(filename,
                                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                            86400000L));

                // Cancellation is checked before the result, so a load that was cancelled reports
                // CANCELLED_LOADING even if it returned a playlist.
                if (cancelled || (loader != null && loader.isCancelled())
                              || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null)
                    broadcastPlaylist(filename, playlist, true);
                else {
                    // With no playlist and no cancel, the status left by loadPlaylist, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the playlist from the last load or expand; without one there
                // is nothing to expand.
                currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = currentPlaylist.id;
                // Each extra names a string-array resource; the ids default to 0 when absent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when requested and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                savePlaylist = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    playlist = null;
                    return;
                }
                else {
                    resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the current id, title, author, image, description
                        // and link, and takes its tracks from the four parallel resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                 currentPlaylist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.description = currentPlaylist.description;
                            expander.link = currentPlaylist.link;
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes)
                                    .build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // A cancel arriving during the build is caught here through the expander, after
                // the earlier check on the cancelled flag.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // On success the audio service is updated and the expanded playlist becomes
                    // loadedPlaylist through broadcastPlaylist; only then is it saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylist(null, playlist, false);
                    if (savePlaylist)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Besides sending the loaded or expanded broadcast, this stores the playlist in
     * loadedPlaylist, which later expand and save requests use; a null playlist sends nothing.
     */
    private void broadcastPlaylist(String filename, Playlist playlist, boolean loaded) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction((loaded) ? BROADCAST_PLAYLIST_LOADED
                                      : BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            if (filename != null)
                intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander of a request already running instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The cancel intent is still passed to super and queued, and onHandleIntent then does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
