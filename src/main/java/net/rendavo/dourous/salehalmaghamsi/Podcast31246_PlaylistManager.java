/*
 * A background IntentService that loads, expands and saves playlists on its single worker thread
 * and reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * intent action. A load reads a file through PlaylistLoader and checks its age. An expand builds a
 * larger playlist from four string-array resources through PlaylistExpander. A save writes the
 * current playlist back to a file. The playlist produced by a load or an expand is kept in a
 * static field, so a later expand or save intent, or another class through the static accessors,
 * works on it. Every status change is also written to private SharedPreferences so other
 * components can poll it with readStatus, and a cancel intent is acted on in onStartCommand, on
 * the main thread, so it can flag work the worker is already doing.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.rendavo.dourous.salehalmaghamsi.Playlist.PlaylistExpander;
import net.rendavo.dourous.salehalmaghamsi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31246_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel intent and never cleared on this instance; volatile because it is
     * written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; shared by the load, expand and save paths
     * and by getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Reused for both loading and saving; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while the worker may be using it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Kept in a field rather than a local so a cancel or onDestroy can stop a build in progress.
     */
    private volatile PlaylistExpander expander;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name
     * to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Podcast31246_PlaylistManager() {
        super("Podcast31246_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLSECS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even when a playlist was read.
                if ( cancelled ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored only on success, so a later expand or save sees the newly loaded
                    // playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status it set
                    // (STALE, NOT_FOUND or ERROR_LOADING) travels as the EXTRA_STATUS name.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;
                // Expanding needs a playlist already in the static field, from an earlier load, an
                // expand or setLoadedPlaylist; with none, the else branch reports ERROR_EXPANDING.
                Playlist toExpand = loadedPlaylist, expanded = null;
                String playlist_id = "";
                if (toExpand != null) {
                    playlist_id = toExpand.id;
                    // The four ids must name string-array resources; 0 names no resource, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra returns null when the extra is absent, and a null still
                    // passes this test; savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building so a cancel that arrived earlier skips the resource
                    // reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's id and title, and
                                // these lines carry over the remaining metadata.
                                expander.author = toExpand.author;
                                expander.link = toExpand.link;
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build because a cancel through onStartCommand or onDestroy can
                // arrive while the tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded != null) {
                    // The status becomes EXPANDED before AudioService and the broadcast receivers
                    // hear of it, so a receiver calling readStatus sees the new state.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save writes
                        // the expanded version.
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the broadcast on the same thread, moving the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is in the static field; savePlaylist handles a null
                // playlist or a missing filename by reporting ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left untouched while the status is SAVING, so destroying the service does
        // not mark a save's loader cancelled; a pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Podcast31246_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent to super keeps IntentService's queuing, so non-cancel actions reach
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Persisted under the key "STATUS" so readStatus, called from any component, sees the same
        // value as this instance.
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String extra, PlaylistStatus playlistStatus) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(extra, playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so callers set the status first; the filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Validates its inputs, then saves through a new PlaylistLoader stored in the loader field so
     * a cancel reaches it. Success sets SAVED and broadcasts PLAYLIST_SAVED. An IOException sets
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh; otherwise it returns null with the reason left in the status. Example: maxAgeMillis
     * 86,400,000 and a timestamp two days old give an age of 172,800,000, which is over the limit,
     * so the status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the time the read takes does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 0 or below, any age is accepted; a negative age, from a
                    // timestamp later than now, counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from
     * PlaylistStatus.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static public String getActionPrefix() {
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31246.PlaylistManager.";
    }

    /**
     * The prefix without its trailing dot, so the preferences file is named
     * "…Podcast31246.PlaylistManager".
     */
    static final String PREFS_FILENAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra" + ".STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.dourous.salehalmaghamsi" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.dourous.salehalmaghamsi" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast" + ".";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int, so the int arithmetic does not
     * overflow before widening to long.
     */
    static final long MILLSECS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING) || (s == PlaylistStatus.LOADING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING) || (s == PlaylistStatus.SAVING);
    }

    /**
     * Builds an explicit intent to this service; the max age of 0 disables the staleness check, so
     * any file that reads successfully is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast31246_PlaylistManager.ACTION_LOAD, null,
                context, Podcast31246_PlaylistManager.class);
        intent.putExtra(Podcast31246_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast31246_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

}
