/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, driven by LOAD, EXPAND, SAVE and CANCEL actions that share one prefix. Each status change
 * goes through setStatus, which stores it in a volatile field and also persists it under the
 * STATUS key in shared preferences, so the static is...Expanding queries can read it through any
 * ContextWrapper. Results go out as local broadcasts carrying a filename, playlist id or status
 * name. A successfully loaded or expanded playlist is kept in a static field that the rest of the
 * process can read. CANCEL is intercepted in onStartCommand so that it takes effect while an
 * earlier intent is still being handled.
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

public class Podcast31238_PlaylistManager extends IntentService {
    /**
     * Loader of the latest load or save. It is volatile because onStartCommand and onDestroy touch
     * it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later intent handled by
     * this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist shared through getCurrentPlaylist and setCurrentPlaylist. It is replaced only by a
     * successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast31238_PlaylistManager() {
        super("Podcast31238_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A maximum age of 0 turns off the staleness
     * check in loadPlaylist, so a cached playlist is used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast31238_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Prefix for actions and broadcasts, ending in a dot, so "action.LOAD" is appended directly
     * after it.
     */
    public static String getActionPrefix() {
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31238.PlaylistManager" + '.';
    }

    /**
     * Loads the playlist file and returns it, or null when the file is missing, unreadable, stale,
     * failed or cancelled. The matching status is recorded in every case except cancellation,
     * which onHandleIntent detects afterwards.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Replacing the field lets a CANCEL that arrives during the load mark this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so a playlist's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageInMilliSecs = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the playlist is rejected. A
                    // negative age, meaning a timestamp in the future, is rejected as well. A
                    // maxAge of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0L && (ageInMilliSecs < 0L || ageInMilliSecs > maxAgeMilliSecs)) {
                        // Playlist in cache is older than maximum cache date, don't use it.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException iOException) {
                iOException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because the try path returns on its own.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so another component sees what the service
     * last stored. It falls back to UNKNOWN when the key is absent; a stored name that is not an
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE, and saveStatus uses the same preferences file name.
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31238.PlaylistManager", 0);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Sends the current status name, so setStatus must run first for the broadcast to report the
     * right cause. A null filename or playlist id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns.
     */
    private void saveStatus(String id, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31238.PlaylistManager", 0);
        if (statusPrefs != null) {
            SharedPreferences.Editor editStatusPrefs = statusPrefs.edit();
            if (editStatusPrefs != null) {
                editStatusPrefs.putString(id, status.name());
                editStatusPrefs.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gets ERROR_SAVING and an ERROR broadcast
     * without any write. Otherwise the playlist is wrapped in a new loader and saved, ending in
     * SAVED with PLAYLIST_SAVED, or in ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes a later CANCEL target this save loader, while onDestroy
            // leaves it alone as long as the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted status in step; each status change in this
     * class passes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two queries read the persisted status, so they work without a reference to
     * a running instance; EXPANDING counts in all three.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance, before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // CANCEL is handled here on the main thread because onHandleIntent processes intents one
        // at a time and would only reach it after the current work finished.
        if (paramIntent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Setting the state marks the loader cancelled, and onHandleIntent checks
                    // isCancelled once loadPlaylist returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent is still passed to super and queued, where the CANCEL branch of
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so a save can finish. Otherwise a
        // running or pending loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, and a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the filename is checked, and each path below replaces it
                // with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
                // Without this extra the maximum age is 86,400,000 ms (one day); createLoadIntent
                // always sends 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through ERROR rather than as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result keeps the status that loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, and sends its name.
                    if (playlist == null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent. CATEGORY_DEFAULT);
                        bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
                        if (filename != null) {
                            bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
                        }
                        broadcastManager.sendBroadcast(bIntent);
                        return;
                    }
                    // Broadcast that the playlist was loaded successfully.
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; FRESH was already
                        // set in loadPlaylist.
                        currentPlaylist = playlist;
                        bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
                        if (playlist != null) {
                            bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        }
                        broadcastManager.sendBroadcast(bIntent);
                        return;
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Builds an expanded copy of the shared playlist from four string-array resources
                // whose ids arrive as intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied: the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int playlistFilesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitlesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescsResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeIdsResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
                    // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename still passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received earlier by this instance stops the expand before any work
                    // is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and name plus the metadata copied below.
                            // currentPlaylist keeps the original until the expand succeeds.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] playlistFiles = res.getStringArray(playlistFilesResId);
                                String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                                String[] trackDescs = res.getStringArray(trackDescsResId);
                                String[] trackTypeIds = res.getStringArray(trackTypeIdsResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander.addTracks(playlistFiles, playlistTitles, trackDescs, trackTypeIds).build();
                            }
                        }
                    }
                    // A CANCEL during addTracks or build is reported as CANCELLED_EXPANDING, even
                    // when a playlist was built.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (expandedPlaylist != null) {
                        // Broadcast that the playlist was expanded successfully.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // Saving afterwards moves the status from EXPANDED through SAVING to SAVED
                        // or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is currently shared; savePlaylist sets SAVING
                // again and rejects a null playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
