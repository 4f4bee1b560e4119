/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions and extras use the prefixes
 * built here. Every status change goes through setStatus, which keeps it in a volatile field and
 * also writes its name under "STATUS" in a private SharedPreferences file, so the static helpers
 * can check progress from any ContextWrapper without a service instance. The playlist last loaded
 * or expanded is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is handled in onStartCommand on the
 * calling thread, where it raises flags that onHandleIntent checks after its work.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class Podcast31248_PlaylistManager extends IntentService {
    /** The prefix of all PlaylistManager extras; unlike the action prefix it has no "Podcast31248." part **/
    private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and the not-loaded broadcast read it to report the
     * reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save and each expand, and kept afterwards, so a cancel from
     * onStartCommand or onDestroy reaches the one in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so it outlives a service instance and is shared by every instance in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand; a new service instance starts with false.
     */
    private volatile boolean cancelRequested;

    /**
     * Set in onCreate, which runs before any intent is delivered; broadcasts stay inside the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /** The base prefix for all PlaylistManager Actions **/
    public static String getActionPrefix() {
        // Actions and broadcasts are built by appending a suffix, e.g. "action.LOAD" gives
        // "...Podcast31248.PlaylistManager.action.LOAD".
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31248.PlaylistManager.";
    }

    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Podcast31248_PlaylistManager() {
        super("Podcast31248_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create an intent to load the specified playlist
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Podcast31248_PlaylistManager.class);

        // Add the assetFilename parameter so the intent service knows where to load from
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above
        // 0; without this extra onHandleIntent would default to 24 hours.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an I/O error. On cancel the
     * status stays LOADING as set by onHandleIntent; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return loadedPlaylist;
        try {
            // Time is taken before the load, so the age is measured from when loading started.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, assetFilename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Example: with a max age of 86,400,000 ms and an age of 90,000,000 ms the
                // playlist is STALE; a negative age, from a timestamp in the future, is also
                // STALE.
                long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0
                        && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                    // Playlist is stale, skip loading it
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            } else {
                // A cancelled loader leaves the status untouched, so onHandleIntent can report the
                // cancel itself.
                if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }

            // Get the playlist
            loadedPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent checks for a cancel,
            // stores it in currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "net.rendavo.dourous.salehalmaghamsi.Podcast31248.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String assetFilename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", assetFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String assetFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (assetFilename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", assetFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The file name must match the one in readStatus; commit writes synchronously, so a status is
     * stored before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31248.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(key, playlistStatus.name());
                spe.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast31248_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String assetFilename) {
        if (playlist == null || assetFilename == null || "".equals(assetFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(assetFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a loader with pre-assigned playlist
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        // Save the playlist
        try {
            playlistLoader.save(this, assetFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(assetFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(assetFilename, null);
        }
    }

    /**
     * Updates both the in-memory field and the stored value read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The static checks read the stored value rather than the field, so they need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled, so the write can finish; only running
        // or pending work is stopped, because onDestroy also runs after the queue has finished
        // normally.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // Halt any downloads
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true at once.
                setStatus(PlaylistStatus.LOADING);
                final String assetFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The fallback is 86,400,000 ms; createLoadIntent sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        24l * 60l * 60l * 1000l);     // Default max age is 24 hours
                if (assetFilename == null || "".equals(assetFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetFilename, null);
                } else {
                    // Handle action LOAD but only if not flagged to cancel
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(assetFilename, maxAgeMillisecs);

                    // A cancel wins over a loaded playlist, which is then dropped without becoming
                    // currentPlaylist.
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetFilename, null);
                    } else if (loadedPlaylist != null) {
                        // Notify any listening activities and fragments that the playlist has finished loading
                        if (loadedPlaylist != null) {
                            // Save the playlist for later
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", assetFilename);
                            loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status holds the reason set by loadPlaylist (STALE,
                        // NOT_FOUND, ERROR_LOADING), or LOADING if the loader was cancelled.
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", assetFilename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A null base playlist skips all extras and ends in ERROR_EXPANDING with no
                // playlist id.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String expandedPlaylistFilename = "";
                boolean saveAfterExpanding = false;

                if (basePlaylist != null) {
                    expandedPlaylistId = basePlaylist.id;
                    // Missing resource ids default to 0.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    expandedPlaylistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A missing filename extra gives null, which passes this check; savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(expandedPlaylistFilename);
                    saveAfterExpanding = saveAfterExpanding &&
                            intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    // Handle action EXPAND but only if not flagged to cancel
                    if (cancelRequested) {
                        // Cancel playlist expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistBuilder != null) {
                                // Each id must name a string-array resource, since getStringArray
                                // throws Resources.NotFoundException otherwise.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's id, title,
                                // description, image URL, author and link.
                                playlistBuilder.description = basePlaylist.description;
                                playlistBuilder.imageUrl = basePlaylist.imageUrl;
                                playlistBuilder.author = basePlaylist.author;
                                playlistBuilder.link = basePlaylist.link;
                                expandedPlaylist = playlistBuilder.
                                        addTracks(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }

                    // A cancel of the builder from onStartCommand or onDestroy wins over a built
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService and the UI hear of it; a
                        // following save then moves the status to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify the UI that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the LOAD branch.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(
                                    EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                        // The save runs on the same worker thread, after the expanded broadcast
                        // has been sent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds, whether loaded, expanded or set through
                // setCurrentPlaylist.
                Playlist basePlaylist = currentPlaylist;
                String expandedPlaylistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                savePlaylist(basePlaylist, expandedPlaylistFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs as soon as the intent arrives, while onHandleIntent would wait
            // behind queued work, so a cancel takes effect here.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;

                // The loader is stopped by setting its state directly, which loadPlaylist then
                // sees through isCancelled.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();

                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
