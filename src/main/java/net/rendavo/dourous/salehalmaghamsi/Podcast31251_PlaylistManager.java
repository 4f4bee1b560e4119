/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and, if it is not older than the max age, stores it in the static
 * loadedPlaylist. EXPAND builds a larger playlist from that one plus four resource string arrays
 * and may save it, and SAVE writes loadedPlaylist to a file. Every step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, which the static isLoading,
 * isSaving and isExpanding helpers read. A CANCEL intent is acted on in onStartCommand on the main
 * thread, and the worker checks the resulting flags before it broadcasts.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31251_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; the checks in onHandleIntent and onStartCommand use full
     * literal strings, so changing this value alone does not change which actions are matched.
     */
    private static final String ACTION_PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.";

    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy on the
     * main thread mark it CANCELLED while the worker thread uses it. savePlaylist replaces it, so
     * after a save it points at the save loader.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Expander of the latest EXPAND request, cancelled from the main thread in the same way as
     * fileTask.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Last value passed to setStatus; it is also the STATUS extra of every ERROR broadcast, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not reset in this class, so while this service instance
     * lives, LOAD and EXPAND requests take their cancelled paths.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; LOAD and EXPAND write it, EXPAND and SAVE read
     * it, and getLoadedPlaylist and setLoadedPlaylist share it with other classes.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Podcast31251_PlaylistManager() {
        super("Podcast31251_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process; every result of onHandleIntent is
        // reported through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            // Action strings start with ACTION_PREFIX. Extra keys use the shorter
            // "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra." prefix instead.
            if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.LOAD".equals(action)) {
                // Loading playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; a value of 0 or less turns the age
                // check off (see loadPlaylist).
                final long maxAgeMillis = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if ( filename != null && !"".equals(filename)) {
                    // Blocks this worker thread until the loader finishes, fails or is cancelled,
                    // and sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals suppresses both the loaded and the
                    // not-loaded broadcast, even when a playlist was read.
                    if (!cancelled && // No broadcast if cancelled
                            (fileTask == null || !fileTask.isCancelled()) && // No broadcast if cancelled
                            (expandTask == null || !expandTask.isCancelled()) // No broadcast if cancelled
                            ) {
                        if ( playlist != null ) {
                            // Broadcast playlist loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist see the new playlist; only its id travels in the
                            // intent.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Broadcast not loaded
                            // The "not loaded" may be broadcast if there is an existing file,
                            // but its age exceeds the max. age.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
                            // stays LOADING when the loader was cancelled without throwing.
                            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Notify listener of cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Notify listener of error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the base playlist check, so isLoading, isSaving and isExpanding all
                // return true while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding playlist
                final Playlist basePlaylist = Podcast31251_PlaylistManager.loadedPlaylist;
                if ( basePlaylist != null ) {
                    final String basePlaylistId = basePlaylist.id;
                    // The four arrays are looked up by these resource ids and passed together to
                    // addTracks; each extra defaults to 0 when absent.
                    final int arraysResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag, and an empty filename disables it; a null filename
                    // passes here and is rejected later in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            (intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // Checked once before building; a cancel that arrives during addTracks is
                    // caught instead by expandTask.isCancelled below.
                    if ( cancelled ) {
                        // Notify acknowledgement of cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if ( basePlaylist != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            // The expander starts from the base playlist's id and title and copies
                            // its description, category, author and cover image, so the expanded
                            // playlist keeps the base metadata.
                            expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if ( expandTask != null ) {
                                final String[] files = res.getStringArray(arraysResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.description = basePlaylist.description;
                                expandTask.category = basePlaylist.category;
                                expandTask.author = basePlaylist.author;
                                expandTask.coverImage = basePlaylist.coverImage;
                                // build returns the new playlist; a null result ends in
                                // ERROR_EXPANDING.
                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over a built playlist, so nothing is
                    // published or saved.
                    if ( expandTask == null || !expandTask.isCancelled() ) {
                        if ( expandedPlaylist != null ) {
                            // Status is EXPANDED before any save; a following save moves it on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify expansion events
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if ( expandedPlaylist != null ) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the base playlist, so a later SAVE or EXPAND works on
                                // the expanded one.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Runs only after the PLAYLIST_EXPANDED broadcast, so receivers hear
                            // of the expansion before PLAYLIST_SAVED or a save ERROR.
                            if ( saveAfterExpanding ) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus. ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
                // loadedPlaylist or a null or empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME"));
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel is handled by onStartCommand, so don't bother do anything here
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent that targets this service class with the LOAD action and the given
     * filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.LOAD", // Action
                null, context, Podcast31251_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check, so the file is always loaded when this intent is used.
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the fresh loader succeeded and the file is young enough;
     * otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as
     * it was after a cancel without error. Example: with maxAgeMillis of one day (86,400,000) and
     * a timestamp two hours before now, age is 7,200,000 and the result is FRESH; at 30 hours the
     * result is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus statusCode = null;
        fileTask = new Playlist.PlaylistLoader();
        if ( fileTask != null ) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if ( !fileTask.isCancelled() && !fileTask.hasFailed() ) {
                    final long age = now - fileTask.timestamp;
                    // A negative age, from a timestamp later than now, counts as stale unless the
                    // check is disabled.
                    if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) ) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify loading events
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        statusCode = PlaylistStatus.STALE;
                    }
                } else if ( fileTask.hasFailed() ) {
                    statusCode = PlaylistStatus.ERROR_LOADING;
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException so that a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                statusCode = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                statusCode = PlaylistStatus.ERROR_LOADING;
            }
            // Only failures are written here; success has already set FRESH, and a cancel without
            // failure leaves status unchanged.
            if ( statusCode != null ) {
                setStatus(statusCode);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory field and persists the same value, so broadcasts from this service and
     * readStatus in other components agree.
     */
    private void setStatus(final PlaylistStatus statusCode ) {
        status = statusCode;
        putStatus("STATUS", statusCode);
    }

    /**
     * Reads the status persisted by putStatus and returns UNKNOWN when nothing was ever stored;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager",
                Context.MODE_PRIVATE);
        if ( preferences != null ) {
            if ( preferences.contains("STATUS") ) {
                statusCode = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusCode;
    }

    private void putStatus(final String prefKey, final PlaylistStatus statusCode) {
        final SharedPreferences preferences = getSharedPreferences(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager",
                Context.MODE_PRIVATE);
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(prefKey, statusCode.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The STATUS extra comes from the status field, so every caller calls setStatus first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast ERROR
        final Intent broadcast = new Intent();
        broadcast.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after fileTask.save has returned without an IOException.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast PLAYLIST_SAVED
        final Intent broadcast = new Intent();
        broadcast.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null && "net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            // Read by the worker in onHandleIntent; because the field is volatile, the change is
            // visible on that thread.
            cancelled = true;
            // Cancel any background task
            if ( fileTask != null ) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expandTask != null ) {
                expandTask.cancel();
            }
            // stopSelf leads to onDestroy, which stops any task that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent still goes to the superclass and is queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING ) {
            // We won't stop a save op.
            // Stop file task if still running
            if ( fileTask != null && (fileTask.isPending() || fileTask.isRunning()) ) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop expand task if still running
        if ( expandTask != null && (expandTask.isPending() || expandTask.isRunning()) ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saving = false;
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            saving = true;
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask means a later CANCEL or onDestroy targets this save loader;
            // onDestroy leaves it running while status is SAVING.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if ( fileTask != null ) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saving = false;
                }
            }
        }
        if ( !saving ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error
            broadcastError(filename, null);
        }
    }
}
