/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * Intent at a time, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which updates the volatile status field and commits its name to private
 * shared preferences, so other components can poll it with readStatus and the isX helpers. The
 * playlist from a successful load or expansion is kept in the static loadedPlaylist, which EXPAND
 * and SAVE then work on, so a load must succeed before either can act. CANCEL is handled on the
 * main thread in onStartCommand, which flags the live loader or expander while the worker is still
 * busy.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31232_PlaylistManager extends IntentService {
    /**
     * Request actions matched by onHandleIntent; an Intent with any other action is ignored there.
     */
    private static final String ACTION_LOAD = "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.";
    /**
     * Public so broadcast receivers can read the filename from the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts, which reuse this request extra key.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Load staleness limit in milliseconds; only values above 0 turn on the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name as a plain string, which a receiver can turn back into the
     * enum with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Actions of the broadcast Intents
    private static final String BROADCAST_EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.broadcast.";
    /**
     * Sent only through LocalBroadcastManager, so these reach receivers in this process only.
     */
    public static final String BROADCAST_ERROR = BROADCAST_EXTRA_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Shared-preferences key under which setStatus stores the current status name and readStatus
     * reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand; nothing in this class clears it, so it stays set
     * for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the loader or expander in flight;
     * each new request replaces them.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with code using getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the preferences file name plus a trailing dot, for building keys under this class's
     * namespace.
     */
    public static String getKeyPrefix() {
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager.";
    }

    /**
     * IntentService takes the worker thread name through super.
     */
    public Podcast31232_PlaylistManager() {
        super("Podcast31232_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, so a LOAD built here accepts a saved playlist of
     * any age; without this extra, onHandleIntent would apply 24 hours.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31232_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the named file synchronously and returns the playlist only when it is fresh; other
     * outcomes return null with the reason in status, except a cancelled or pending loader, which
     * leaves status at LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the load, so the age counts from when the request began.
                long currentTS = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isCancelled() || fileTask.isPending()) {
                    // A cancelled or pending task yields no playlist
                    return playlist;
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
                    // currentTS, age exceeds maxAge and the playlist is rejected as STALE; a
                    // negative age, from a stamp later than currentTS, is rejected the same way.
                    long age = currentTS - fileTask.timestamp;
                    if ((maxAge > 0) && ((age < 0) || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, or UNKNOWN if none is stored; a stored name
     * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
            status1 = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status1;
    }

    /**
     * These helpers read the persisted status, so they reflect the last committed step rather than
     * checking a live task.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sends the status field as it is at call time, so callers must call setStatus first; a null
     * filename or playlist id is left out of the Intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void writeStatus(String status_key, PlaylistStatus status1) {
        SharedPreferences sharedPreferences = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31232.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(status_key, status1.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException, falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if ((playlist != null) && (filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The saving loader replaces fileTask, so a CANCEL can flag it, while onDestroy
                // leaves it alone as long as status is SAVING.
                fileTask = new Playlist.PlaylistLoader(playlist);
                if (fileTask == null) {
                    return;
                }
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so broadcasts built from status and callers
     * of readStatus agree.
     */
    private void setStatus(PlaylistStatus status1) {
        status = status1;
        writeStatus(STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed before the filename is checked, so isLoadingOrExpanding reports the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 1000 * 60 * 60 * 24 = 86,400,000 ms, that is 24 hours, applies when the
                // extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes priority over a result: a playlist already read is dropped
                // and CANCELLED_LOADING reported if the flag or either task was cancelled
                // meanwhile.
                if (cancelled
                        || ((fileTask != null)
                        && fileTask.isCancelled())
                        || ((expander != null)
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (playlist != null) {
                        // Intent for notifying other components that loading finished
                        Intent loadingFinished = new Intent();
                        loadingFinished.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadingFinished.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = playlist;
                        loadingFinished.putExtra(EXTRA_FILENAME, filename);
                        loadingFinished.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadingFinished);
                    }
                } else {
                    // Intent for notifying other components that loading failed
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING after a failed
                    // read, or still LOADING when the loader was left pending.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist left by a previous LOAD or EXPAND; with none, it
                // fails at once with neither a filename nor an id in the error.
                Playlist playlist2 = loadedPlaylist;
                if (null == playlist2) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts name the playlist the request
                // started from.
                final String mPlaylistId = playlist2.id;
                // Absent resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // later rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel flagged before expansion starts skips building the expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the loaded playlist's id and title, and the lines
                        // below copy its other metadata, so the expanded playlist keeps the same
                        // identity.
                        expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            expander.author = playlist2.author;
                            expander.imageUrl = playlist2.imageUrl;
                            expander.description = playlist2.description;
                            expander.category = playlist2.category;

                            // Tracks come from the four resource arrays, and build produces the
                            // playlist that replaces loadedPlaylist on success.
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after building, so a cancel that reached the expander mid-run discards
                // its result even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, mPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before loadedPlaylist is replaced and the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Intent for notifying other components that expanding finished
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // Saves the expanded playlist, so SAVED or ERROR_SAVING follows the EXPANDED
                    // broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, mPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and uses whatever loadedPlaylist holds; a null
                // playlist yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, so a cancel reaches the running
        // loader or expander while the worker is still busy with an earlier request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels an expander or loader
            // still pending or running.
            stopSelf();
        }
        // The CANCEL Intent is still passed to super.onStartCommand; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut off when the service is destroyed; a pending or running
        // load is flagged cancelled, so onHandleIntent drops its result.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
