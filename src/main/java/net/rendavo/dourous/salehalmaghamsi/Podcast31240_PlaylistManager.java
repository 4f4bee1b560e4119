/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents; onHandleIntent runs
 * them one at a time, but CANCEL is also caught in onStartCommand so it can flag work that is
 * already running. Progress goes through setStatus into a volatile field and into shared
 * preferences, so the static helpers can read it from any context. The static currentPlaylist is
 * set by the load and expand broadcasts and is what EXPAND and SAVE act on, so those two succeed
 * only after a load or setCurrentPlaylist.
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

public class Podcast31240_PlaylistManager extends IntentService {

    /**
     * Shared by incoming actions and outgoing broadcasts; extras use EXTRA_PREFIX instead, which
     * lacks the Podcast31240 segment, so senders and receivers must build extra keys from that
     * constant.
     */
    private static final String ACTION_PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31240.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key that setStatus writes and readStatus reads.
     */
    private static final String PREFERENCES_NAME = "net.rendavo.dourous.salehalmaghamsi.Podcast31240.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Used for both loading and saving; the main thread marks it CANCELLED through its state
     * field.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives each service instance and is shared by every caller of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Podcast31240_PlaylistManager() {
        super("Podcast31240_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences status
                = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (status != null && status.contains("STATUS")) {
            String statusStr = status.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusEnum = PlaylistStatus.valueOf(statusStr);
        }
        return statusEnum;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist (it only tests when maxLoadAge
     * > 0); an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loader = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast31240_PlaylistManager.class);
        loader.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        loader.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
        return loader;
    }

    /**
     * These helpers read the persisted status, so they report the last value written even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first for broadcasts built on this thread; commit writes synchronously, so
     * readStatus sees the new value before any following broadcast goes out.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String statusName, final PlaylistStatus value) {
        SharedPreferences status
                = getSharedPreferences(PREFERENCES_NAME, 0);
        if (status != null) {
            SharedPreferences.Editor edit = status.edit();
            if (edit != null) {
                edit.putString(statusName, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts this action:
     * <p>
     * <b><br/>
     * PLAYLIST_SAVED:</b><br/>
     * <i> tags:</i> {@code DEFAULT}<br/>
     * <i> extras</i>:<br/>
     * <ul>
     * <li>{@code EXTRA_PREFIX + "extra.FILENAME"} the filename of the
     * saved playlist.</li>
     * </ul>
     * <p>
     *
     * @param filename the filename of the saved playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent playlistSavedAction = new Intent();
        playlistSavedAction.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        playlistSavedAction.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedAction.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedAction);
    }

    /**
     * Broadcasts this action:
     * <p>
     * <b><br/>
     * ERROR:</b><br/>
     * <i> tags:</i> {@code DEFAULT}<br/>
     * <i> extras:</i>
     * <ul>
     * <li>{@code EXTRA_PREFIX + "extra.STATUS"} The name of the current
     * {@code PlaylistStatus}</li>
     * <li>{@code EXTRA_PREFIX + "extra.FILENAME"} the filename if
     * applicable or {@code null} if not applicable.</li>
     * <li>{@code EXTRA_PREFIX + "extra.PLAYLIST_ID"} the playlist ID if
     * applicable or {@code null} if not applicable.</li>
     * </ul>
     * <p>
     *
     * @param filename the filename if applicable or null if not applicable.
     * @param playlistId the playlist ID if applicable or null if not
     * applicable.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorAction = new Intent();
        errorAction.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorAction.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling, so receivers learn the kind of error from
        // this extra.
        errorAction.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            errorAction.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorAction.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorAction);
    }

    /**
     * Returns the playlist only when loading succeeded and the copy is fresh; otherwise it returns
     * null and leaves the reason in status. A load that is cancelled without an error keeps status
     * at LOADING, and onHandleIntent then reports the cancellation. Example with maxLoadAge
     * 86,400,000: now 100,000,000 and timestamp 10,000,000 give age 90,000,000, which is more than
     * the limit, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(final String filename, final long maxLoadAge) {
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // Taken before load, so time spent loading is not counted toward the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                boolean cancelled = loadTask.isCancelled();
                boolean error = loadTask.hasFailed();

                if (cancelled || error) {
                    /* ERROR - Not loaded. */
                    if (error) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean fresh = true;
                    long loadDate = loadTask.timestamp;
                    long age = now - loadDate;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if (maxLoadAge > 0 && (age < 0 || age > maxLoadAge)) {
                        fresh = false;
                    }
                    if (!fresh) {
                        /* Stale: a newer version needs to be loaded. */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /* SUCCESS - Loaded and is fresh. */
                        result = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Broadcasts this action:
     * <p>
     * <b><br/>
     * PLAYLIST_LOADED:</b><br/>
     * <i> tags:</i> {@code DEFAULT}<br/>
     * <i> extras:</i>
     * <ul>
     * <li>{@code EXTRA_PREFIX + "extra.FILENAME"} The filename from which
     * the playlist has been loaded.</li>
     * <li>{@code EXTRA_PREFIX + "extra.PLAYLIST_ID"} The playlist ID of
     * the loaded playlist.</li>
     * </ul>
     * <p>
     *
     * @param filename The filename from which the playlist has been loaded.
     *
     * @param playlist The playlist to broadcast.
     */
    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoadedAction = new Intent();
            playlistLoadedAction.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            playlistLoadedAction.addCategory(Intent.CATEGORY_DEFAULT);
            // Side effect: a loaded playlist becomes the shared current playlist that EXPAND and
            // SAVE use. A null playlist sends nothing and leaves it unchanged.
            currentPlaylist = playlist;
            playlistLoadedAction.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            playlistLoadedAction.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedAction);
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. success is set to true early, so only
     * rejected input or an IOException during save reaches the ERROR_SAVING branch, which then
     * broadcasts an error without a playlist ID.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            success = true;
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses loadTask, which is why onDestroy skips cancelling it while status is
            // SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlist-ID = */ null);
        }
    }

    /* Service lifecycle. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect now
        // instead of waiting behind the current job. The intent still goes to super, which queues
        // it, and onHandleIntent later treats it as a no-op.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        /* Don't cancel the loader in the middle of saving a playlist. */
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /* Service */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            /* Load Action. */
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Set before the work so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename
                        = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                final long maxLoadAge
                        = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                                86400000l /* Default = 60 * 60 * 24 * 1000l = One Day */);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlist-ID = */ null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxLoadAge);
                    // Checked after loading, so even a playlist that loaded well is dropped and
                    // reported as CANCELLED_LOADING once a cancel has been seen; expandTask may
                    // still be left from an earlier EXPAND.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, /* playlist-ID = */ null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        /* Not loaded (not found, stale or failed); the status
                         * extra tells which. */
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        notLoaded.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } /* Expand Action. */
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean success = false;

                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four resource IDs defaults to 0 when the extra is absent.
                    int filesResId
                            = intent.getIntExtra(EXTRA_PREFIX
                                    + "extra.FILES_RES_ID", /* default */ 0);
                    int titlesResId
                            = intent.getIntExtra(EXTRA_PREFIX
                                    + "extra.TITLES_RES_ID", /* default */ 0);
                    int descriptionsResId
                            = intent.getIntExtra(EXTRA_PREFIX
                                    + "extra.DESCRIPTIONS_RES_ID", /* default */ 0);
                    int typesResId
                            = intent.getIntExtra(EXTRA_PREFIX
                                    + "extra.TRACK_TYPES_RES_ID", /* default */ 0);

                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                    // A null filename passes the empty-string test, so with the flag set it still
                    // reaches savePlaylist, which then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding
                            = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PREFIX
                                    + "extra.SAVE_AFTER_EXPANDING", false);

                    // Returns early so the shared error block below does not send a second error
                    // broadcast.
                    if (cancelled) {
                        success = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename */ null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask
                                    = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copies the source playlist's metadata onto the expander so the
                                // rebuilt playlist keeps its link, author, description and image.
                                expandTask.link = playlist.link;
                                expandTask.author = playlist.author;
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;
                                // The result replaces the local playlist; the original current
                                // playlist is only replaced later, by broadcastPlaylistExpanded.
                                playlist
                                        = expandTask.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during expansion is reported here and returns, again avoiding the
                    // extra ERROR_EXPANDING broadcast.
                    if (expandTask != null && expandTask.isCancelled()) {
                        success = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename */ null, playlistId);
                        return;
                    } else if (playlist != null) {
                        success = true;
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces currentPlaylist,
                        // so a later SAVE stores the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The status then moves from EXPANDED to SAVING, and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }

                // Reached when there is no current playlist, no resources or expander, or the
                // build returned null.
                if (!success) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                }
            } /* Save Action. */
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or an empty filename it
                // ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
                /* Cancel Action. */
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                /* Handled in onStartCommand. */
            }
        }
    }

    /**
     * Broadcasts this action:
     * <p>
     * <b><br/>
     * PLAYLIST_EXPANDED:</b><br/>
     * <i> tags:</i> {@code DEFAULT}<br/>
     * <i> extras:</i>
     * <ul>
     * <li>{@code EXTRA_PREFIX + "extra.PLAYLIST_ID"} The playlist ID of
     * the expanded playlist.</li>
     * </ul>
     * <p>
     *
     * @param playlist The playlist to broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedaction = new Intent();
            playlistExpandedaction.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            playlistExpandedaction.addCategory(Intent.CATEGORY_DEFAULT);
            // Like the loaded broadcast, this makes the expanded playlist the shared current one
            // before receivers are told.
            currentPlaylist = playlist;
            playlistExpandedaction.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedaction);
        }
    }
}
