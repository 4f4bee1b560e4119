/*
 * Runs playlist loading, expansion and saving as queued background requests chosen by the intent
 * action, and reports each outcome through local broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to expandPlaylist and SAVE to savePlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can read it without a service instance. The playlist last loaded or expanded lives in a static
 * field shared with getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander
 * while the worker is still busy.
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

public class Podcast31241_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.";
    public  static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public  static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"  ;
    public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_PREFS = "net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager";
    private static final String STATUS_FIELD = "STATUS";
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); LOAD uses it when the intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    public  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public  static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED"    ;
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"    ;
    public  static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED"    ;
    public  static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR"             ;

    private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.";
    public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Expander, loader and cancelled are set on the worker thread but read or cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Podcast31241_PlaylistManager() {
        super("Podcast31241_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here and not in onHandleIntent because the worker takes intents one at a time,
        // so a queued cancel would only be seen after the running load or expand had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader is cancelled by setting its state directly; the expander has its own
                // cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued by super and reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also stores its loader in the loader field, so skipping the cancel while SAVING
        // lets a save in progress finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() ||
                                     loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                expander.isRunning()   ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of the three cancellation sources wins, so even a playlist that did load is
                // not broadcast, although loadPlaylist has already passed it to AudioService.
                if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                    // broadcastNotLoaded carries whatever status loadPlaylist left, such as STALE
                    // or NOT_FOUND, so receivers can tell why.
                    if (playlist == null) {
                        // Not Loaded
                        broadcastNotLoaded(filename);
                        return;
                    }
                    // broadcastLoaded also makes this the current playlist.
                    broadcastLoaded(filename, playlist);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the expansion and the error broadcasts use the
                // same playlist and id even if the field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = playlist.id;

                // The resource ids default to 0; expandPlaylist passes them to
                // Resources.getStringArray, which throws NotFoundException for an id that is not a
                // string array, so callers must supply all four.
                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra is true and the filename is not empty; a null
                // filename passes this test and is then refused by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                // A cancel that arrived before this intent was handled skips the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else {
                    expanded = expandPlaylist(playlist, files, titles, descs, types);
                }

                // Checked after expansion returns, so a cancel that arrived while tracks were
                // being built throws away the result.
                if ((expander != null) && expander.isCancelled()) {
                    // Canceled Expand
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later SAVE and EXPAND requests work on the expanded playlist.
                            currentPlaylist = expanded;
                            String id = expanded.id;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        // Not Expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 disables the staleness check, so a load started this way accepts a saved file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent   = new Intent(ACTION_LOAD, null, context, Podcast31241_PlaylistManager.class);
        intent.putExtra        (EXTRA_FILENAME, filename);
        intent.putExtra        (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name is always attached so receivers can read the cause; filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so a receiver that calls getCurrentPlaylist already sees the new
            // playlist.
            currentPlaylist = playlist;
            String id = playlist.id;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status from any context, whether or not the service is running; returns
     * UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) &&
                prefs.contains(STATUS_FIELD)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString  (name, value.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds this instance's broadcasts; the preference feeds readStatus and the is…
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_FIELD, status);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent loading does not count toward the age.
                // Example: with a max age of 86400000 and a file stamped 30 hours earlier, age is
                // 108000000, which exceeds the max, so the status is STALE and null is returned. A
                // timestamp in the future gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null; onHandleIntent then reports it as CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Refuses a null playlist or a missing or empty filename before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for saving, so a cancel from onStartCommand can reach a save
        // too.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores the expander in the field so onStartCommand and onDestroy can cancel it while tracks
     * are being added.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources resources = getResources();
        if ((playlist != null) && (resources != null)) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                String[] files        = resources.getStringArray(filesResId       );
                String[] titles       = resources.getStringArray(titlesResId      );
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes   = resources.getStringArray(trackTypesResId  );
                // Id and title go to the constructor and the other metadata is copied here, so the
                // expanded playlist keeps the source playlist's identity.
                expander.description = playlist.description;
                expander.link        = playlist.link;
                expander.author      = playlist.author;
                expander.imageUrl    = playlist.imageUrl;

                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    /**
     * Based on the persisted status, so it reports the last status written, not whether the
     * service is actually running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True for LOADING or EXPANDING as last persisted; every other status gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if (playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True for SAVING or EXPANDING as last persisted; every other status gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if (playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
}
