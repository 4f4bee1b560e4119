/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * to the rest of the app through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to shared preferences, so other components can poll progress through the static status
 * checks. A loaded or expanded playlist is kept in a static field, where the expand and save
 * actions read it. A cancel intent is acted on as soon as it arrives rather than waiting in the
 * queue: it sets a flag and cancels the current loader or expander.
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

public class Podcast31229_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last status written to shared preferences; the error and not-loaded broadcasts
     * read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save; onStartCommand and onDestroy use it to cancel
     * work that is still running.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent, this stays true for the rest of this service instance, so later
     * load or expand intents take their cancelled branch.
     */
    private volatile boolean cancelled;

    private static final String action_lOAD = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.action.LOAD";
    private static final String action_expand = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.action.EXPAND";
    private static final String action_save = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.action.SAVE";
    private static final String action_cancel = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.action.CANCEL";
    private static final String extra_maxAgeMillsecs = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_fileName = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
    private static final String extra_files_resource_id = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_titles_resource_id = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_descr_resource_id = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_track_types_resource_id = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_save_after_expand = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String playlist_saved = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String playlist_error = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.broadcast.ERROR";
    private static final String playlist_loaded = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String playlist_not_loaded = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String extra_status = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";
    private static final String extra_playlist_id = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String playlist_expanded = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Shared preferences file that holds the persisted status; both the instance and the static
     * readers use it.
     */
    private static final String sharedPrefsKey = "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager";
    private static final String prefNameStatus = "STATUS";


    public static String getIntentPrefix() {
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31229.PlaylistManager.";
    }

    public Podcast31229_PlaylistManager() {
        super("Podcast31229_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a playlist loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        Intent intent = new Intent(action_lOAD, null, context, Podcast31229_PlaylistManager.class);
        intent.putExtra(extra_fileName, playlistFilePath);
        intent.putExtra(extra_maxAgeMillsecs, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
     * null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A loader that was cancelled
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillsecs) {
        Playlist playlist = null;
        try {
            {
                store = new Playlist.PlaylistLoader();
                if (store != null) {
                    // The time is taken before loading, so time spent reading the file does not
                    // count toward the playlist's age.
                    long now = System.currentTimeMillis();
                    store.load(this, fileName);
                    if (!store.isCancelled() && !store.hasFailed()) {
                        long whenSaved = store.timestamp;
                        long playlistAge = now - whenSaved;
                        // Example: with maxAge 1000 and a file saved 5000 ms ago, the age is 5000,
                        // which exceeds 1000, so the status becomes STALE. A timestamp in the
                        // future gives a negative age and is also stale.
                        if (maxAgeMillsecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillsecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service is told about the playlist here, before
                            // onHandleIntent broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name, because valueOf throws on any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(sharedPrefsKey, 0);
        if (settings != null) {
            if (settings.contains(prefNameStatus)) {
                String statusName = settings.getString(prefNameStatus, status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus stat) {
        status = stat;
        // commit() writes the value synchronously, so a caller of getStatus sees the new value as
        // soon as this returns.
        saveStatus(prefNameStatus, status);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(sharedPrefsKey, 0);
        if (settings != null) {
            SharedPreferences.Editor prefsWriter = settings.edit();
            if (prefsWriter != null) {
                prefsWriter.putString(prefName, status.name());
                prefsWriter.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set up here, so every broadcast helper depends on onCreate
        // having run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so that writing the file is not interrupted; only
        // a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Intents are handled one at a time on the worker thread. Each branch sets a starting status
     * and ends with a broadcast, except when a save is given no playlist or file name; then it
     * only records ERROR_SAVING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_lOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_fileName);
                // The default applies only when the extra is missing; createLoadIntent always sets
                // it.
                long maxAge = intent.getLongExtra(extra_maxAgeMillsecs, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, because onStartCommand may have
                    // flagged it on another thread while loading was under way.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylist(playlist, filename);
                        } else {
                            // The status name tells receivers why there is no playlist, for
                            // example STALE or NOT_FOUND.
                            broadcastPlaylistNotLoaded(status.name(), filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy hides the static field of the same name; later broadcasts assign
                // the field directly.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = loadedPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each of the four ids must name a string array resource, because they are passed
                // straight to getStringArray.
                int  files_res_id = intent.getIntExtra(extra_files_resource_id, 0);
                int  titles_res_id = intent.getIntExtra(extra_titles_resource_id, 0);
                int  descr_res_id = intent.getIntExtra(extra_descr_resource_id, 0);
                int  track_types_res_id = intent.getIntExtra(extra_track_types_resource_id, 0);
                String filename = intent.getStringExtra(extra_fileName);
                // An empty file name turns off saving. A null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(extra_save_after_expand, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander begins with the loaded playlist's id and title and copies
                        // its metadata, then adds the tracks from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] filesUrls = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descr_res_id);
                            String[] trackTypes = resources.getStringArray(track_types_res_id);
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.link = loadedPlaylist.link;
                            Playlist.PlaylistExpander builder = expander.addTracks(filesUrls, titles, descriptions, trackTypes);
                            expandedPlaylist = builder.build();
                        }
                    }
                }
                // A cancel that arrives while the expander is building replaces a successful
                // result with CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The expanded playlist is broadcast before it is saved, so receivers learn of
                    // it even if the save then fails.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (action_save.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded yet.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(extra_fileName);
                savePlaylist(playlist, filename);
            } else if (action_cancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel can reach work that the
     * worker thread is already doing. The cancel intent is still queued afterwards and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_cancel.equals(action)) {
                {
                    cancelled = true;
                    if (store != null) {
                        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // stopSelf leads to onDestroy, which also cancels any pending or running
                    // expander.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist with a new loader that wraps it, and replaces the stored loader
     * reference. A null playlist, a null or empty file name, or an IOException ends with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared failure handling below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String output_filename) {
        Intent intent = new Intent();
        intent.setAction(playlist_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_fileName, output_filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The status extra carries the status that the caller set just before, so receivers can tell
     * which operation failed and why.
     */
    private void broadcastError(String input_filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(playlist_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status, status.name());
        if (input_filename != null) {
            intent.putExtra(extra_fileName, input_filename);
        }
        if (playlist_id != null) {
            intent.putExtra(extra_playlist_id, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(playlist_loaded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast is sent, so a receiver can call
            // getLoadedPlaylist right away and get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(extra_fileName, filename);
            intent.putExtra(extra_playlist_id, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(playlist_expanded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later save action writes the
            // expanded version.
            loadedPlaylist = playlist;
            intent.putExtra(extra_playlist_id, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String status, String filename) {
        Intent intent = new Intent();
        intent.setAction(playlist_not_loaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status, status);
        intent.putExtra(extra_fileName, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
