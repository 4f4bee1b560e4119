/*
 * Loads, expands and saves playlists as queued requests, one at a time on the IntentService worker
 * thread, and announces each outcome through LocalBroadcastManager. Each step goes through
 * setStatus, which keeps the status in a field for broadcasts and in shared preferences, where the
 * static isX checks read it. A load accepts a file only if its age is within the requested
 * maximum, then makes it the static current playlist. An expand builds a new playlist from that
 * current playlist plus four string-array resources and can save it afterwards. A save writes the
 * current playlist. CANCEL is acted on in onStartCommand on the main thread, so it can flag the
 * loader or expander while the worker is busy.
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

import net.rendavo.dourous.salehalmaghamsi.Playlist.PlaylistExpander;
import net.rendavo.dourous.salehalmaghamsi.Playlist.PlaylistLoader;

/**
 * IntentService for loading, expanding and saving playlists. This service
 * responds to LOAD, EXPAND, SAVE and CANCEL action intents, keeps its current
 * status in shared preferences and broadcasts the result of any success or
 * failure through local notification intents.
 */
public class Podcast31226_PlaylistManager extends IntentService {
    
    /** Prefix identifying this service's action intents */
    private static final String ACTION_PREFIX =
            "net.rendavo.dourous.salehalmaghamsi.Podcast31226.PlaylistManager.";
    
    /** Prefix identifying notification intents */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /** Prefix identifying intent parameters */
    private static final String EXTRA_PREFIX =
            "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";
    
    /** Name of the shared preferences holding the status */
    private static final String PREFERENCES_NAME =
            "net.rendavo.dourous.salehalmaghamsi.Podcast31226.PlaylistManager";
    
    /** Action identifying intent to load a playlist */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /** Action identifying intent to expand a playlist */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** Action identifying intent to save a playlist */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /** Action identifying intent to cancel the running work */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** Broadcast notification identifying a failure */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /** Broadcast notification identifying playlist load finished */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /** Broadcast notification identifying playlist was not loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /** Broadcast notification identifying playlist expanding finished */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /** Broadcast notification identifying playlist save finished */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /** Intent parameter for specifying playlist file name */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /** Intent parameter for specifying how long a cached file remains fresh before it is loaded again */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /** Intent parameter for indicating status */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /** Intent parameter for indicating playlist id */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /** Intent parameter for specifying the audio files array resource id */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /** Intent parameter for specifying the audio item titles array resource id */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /** Intent parameter for specifying the audio item descriptions array resource id */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    /** Intent parameter for specifying the audio item track types array resource id */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /** Intent parameter for stipulating that a playlist should be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Key under which setStatus stores the status enum name in the PREFERENCES_NAME preferences;
     * readStatus reads the same key.
     */
    private static final String STATUS_KEY = "STATUS";
    
    /** The current playlist */
    private static Playlist currentPlaylist;
    
    /** @return Current playlist, which may be the cached playlist that was just
     * loaded. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the static playlist that EXPAND and SAVE requests work on; being static, it is
     * shared by every instance and can be set by other classes in the package.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast31226_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /** Current status of the playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Current playlist loader */
    private volatile PlaylistLoader loader;
    
    /** Flag indicating whether or not the service has been cancelled */
    private volatile boolean cancelled;
    
    /** Broadcast manager for dispatching local notifications */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Constructor
     */
    public Podcast31226_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Podcast31226_PlaylistManager");
    }
    
    /**
     * Create an intent with a playlist loading request.
     * @param context Current context.
     * @param fileName Playlist file name.
     * @return A fully-populated intent suitable for dispatching to the service
     * in order to load a playlist regardless of its age.
     */
    static Intent createLoadIntent(final Context context,
            final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast31226_PlaylistManager.class);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp, because
        // its freshness test passes for any maxFileAgeMillis of 0 or less.
        final long maxFileAgeMillis = 0L;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxFileAgeMillis);
        
        return intent;
    }
    
    /**
     * @return Intent prefix.
     */
    public static String getPrefix() {
        // ACTION_PREFIX also begins every broadcast action, since BROADCAST_PREFIX extends it, so
        // receivers can match both by this prefix.
        return ACTION_PREFIX;
    }
    
    /**
     * Runs a new PlaylistLoader on the file and returns its playlist only when the load was
     * neither cancelled nor failed and the file is fresh enough, with status FRESH; every other
     * outcome returns null with status CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND. The
     * loader is kept in the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxFileAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        
        if (loader != null) {
            try {
                // now is taken before loading, so the time the load takes doesn't count toward the
                // file age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxFileAgeMillis of one day (86400000) and a timestamp 3600000
                    // ms before now, fileAge is 3600000 and the playlist is fresh; a timestamp
                    // after now gives a negative age, which is stale unless the maximum is 0 or
                    // less.
                    final long fileAge =
                            now - loader.timestamp;
                    
                    if ((maxFileAgeMillis <= 0L)
                            || ((fileAge >= 0L)
                                    && (fileAge <= maxFileAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist here, before onHandleIntent
                        // stores it as the current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException has to be caught before its superclass IOException, so a
                // missing file is reported as NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Returns the status last saved by any instance of the service, or UNKNOWN when the
     * preferences or the key are absent; the stored string has to be a PlaylistStatus name for
     * valueOf to accept it. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                        0);
        
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Sends the ERROR broadcast with the status field as it stands, so every caller sets the
     * failing status first; file name and playlist id are added only when not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit() writes the preferences synchronously before returning, so a readStatus call that
     * runs after setStatus sees the new value.
     */
    private void saveStatus(final String resName,
            final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, 0);
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(resName, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a PlaylistLoader wrapping the playlist writes it, ending in SAVED with
     * a SAVED broadcast, or ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        if ((playlist == null) || (fileName == null)
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the field lets onStartCommand reach it; onDestroy leaves
            // it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * These static checks read the persisted status instead of an instance field, so a caller
     * holding only a context can ask; the answer is whatever setStatus stored last.
     */
    static boolean isExpanding(
            final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(
            final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Keeps the in-memory status, used by the broadcasts, and the persisted one, used by the
     * static checks, in step; every status change in this class goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    static boolean isSavingOrExpanding(
            final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while status is SAVING, so a save
        // in progress can finish; a running or pending expander is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /** Current playlist expander */
    private volatile PlaylistExpander expander;
    
    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE requests never
     * overlap; CANCEL intents also arrive here, after onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the request is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without a max age falls back to one day (DateUtils.DAY_IN_MILLIS);
                // createLoadIntent always sets 0.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(fileName, maxAgeMillis);
                    
                    // Checked after the load because onStartCommand, on the main thread, can flag
                    // the service, the loader or the expander at any point while the load runs.
                    if (cancelled || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Here status holds the reason loadPlaylist recorded, such as STALE or
                        // NOT_FOUND, so receivers can tell a stale file from a missing one.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the current playlist before the broadcast is
                            // sent, so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on one snapshot of currentPlaylist, so a setCurrentPlaylist call
                // during the build doesn't change its source.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistCopy = currentPlaylist;
                String currentPlaylistId = null;
                
                if (playlistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    currentPlaylistId = playlistCopy.id;
                    // The four ids name string-array resources that are read together below and
                    // handed to addTracks in files, titles, descriptions, track types order.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a file name other than the empty
                    // string; a null name passes this test and is then refused by savePlaylist
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before the build ends the request here, before any
                    // expander is created; the source playlist id goes out in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        return;
                    } else if (playlistCopy == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel a build
                            // in progress.
                            expander =
                                    new PlaylistExpander(
                                            playlistCopy.id,
                                            playlistCopy.name);
                            
                            if (expander != null) {
                                final String[] filePaths =
                                        resources.getStringArray(filesResId);
                                final String[] trackTitles =
                                        resources.getStringArray(titlesResId);
                                final String[] trackDescriptions =
                                        resources
                                                .getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources
                                                .getStringArray(trackTypesResId);
                                // The expanded playlist keeps the author, link, name and category of the playlist
                                // it was built from.
                                expander.author = playlistCopy.author;
                                expander.link = playlistCopy.link;
                                expander.name = playlistCopy.name;
                                expander.category = playlistCopy.category;
                                playlist =
                                        expander.addTracks(filePaths,
                                                trackTitles, trackDescriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is tested before success, so a build cancelled part way is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, later SAVE and EXPAND requests work on the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // The save runs on this thread right away, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when the request reaches the worker,
                // which may be the result of an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * which lets CANCEL reach the work in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still running or pending.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
