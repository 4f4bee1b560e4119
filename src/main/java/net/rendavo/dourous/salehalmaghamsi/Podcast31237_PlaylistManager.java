/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome with local broadcasts. Progress is kept in a volatile field and also
 * written to a private SharedPreferences file under STATUS, so the static status queries can read
 * it from any ContextWrapper, even while the service is not running. The current playlist sits in
 * a static field: LOAD sets it on success, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it out. CANCEL is handled early in onStartCommand on the main thread, where it
 * flags the loader and expander that onHandleIntent may be running.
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

/**
 * PlaylistManager Service
 */
public class Podcast31237_PlaylistManager extends IntentService {

    //-----------------------------------------------------------------------------------
    //  ACTION names
    //-----------------------------------------------------------------------------------

    private static final String ACTION_LOAD =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.action.CANCEL";

    /**
     * Every ACTION_ and BROADCAST_ name here begins with this string, followed by "action." or
     * "broadcast."; the EXTRA_ names do not share it.
     */
    public static String getActionPrefix() {
        return "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.";
    }

    

    //-----------------------------------------------------------------------------------
    //  BROADCAST names
    //-----------------------------------------------------------------------------------

    private static final String BROADCAST_PLAYLIST_LOADED =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when LOAD ends without a playlist; its EXTRA_STATUS tells receivers whether the cause
     * was NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Used for an empty filename, cancelled loads or expands, failed expands and failed saves; the
     * filename and playlist ID extras are added only when known.
     */
    private static final String BROADCAST_ERROR =
        "net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager.broadcast.ERROR";

    //-----------------------------------------------------------------------------------
    //  SharedPreferences Keys
    //-----------------------------------------------------------------------------------

    private static final String SP_KEY_STATUS = "STATUS";

    //-----------------------------------------------------------------------------------
    //  PlaylistManager-Related Extras
    //-----------------------------------------------------------------------------------

    private static final String EXTRA_FILENAME                    = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the staleness check off; createLoadIntent always puts 0, and an
     * intent without this extra gets 86,400,000 ms, i.e. 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS           = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                 = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename is not the empty string; a null filename does not block it,
     * and savePlaylist then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the name of the status field at the moment the broadcast is built.
     */
    private static final String EXTRA_STATUS                      = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";

    /**
     * IDs of string-array resources read by EXPAND; each defaults to 0 when absent, so callers
     * must supply all four for getStringArray to resolve them.
     */
    private static final String EXTRA_FILES_RES_ID                = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //-----------------------------------------------------------------------------------
    //  PlaylistManager Instance Members
    //-----------------------------------------------------------------------------------

    private static Playlist MPlaylist;

    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean MCancelled;

    /**
     * Replaced by every load and every save, so it always refers to the most recent operation;
     * cancel and onDestroy mark its state directly.
     */
    private volatile Playlist.PlaylistLoader MPlaylistLoader;

    private volatile Playlist.PlaylistExpander MPlaylistExpander;

    /**
     * In-memory copy of the persisted status, used for the EXTRA_STATUS of broadcasts and for the
     * SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //-----------------------------------------------------------------------------------
    //  PlaylistManager Constructor & Lifecycle
    //-----------------------------------------------------------------------------------

    public Podcast31237_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Podcast31237_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not abandoned when the
        // service is destroyed; only a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (MPlaylistLoader != null) && (MPlaylistLoader.isPending() || MPlaylistLoader.isRunning()) ) {
            MPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((MPlaylistExpander != null) && (MPlaylistExpander.isPending() || MPlaylistExpander.isRunning())) {
            MPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

//-----------------------------------------------------------------------------------
//  PlaylistManager Static API
//-----------------------------------------------------------------------------------

    static Intent createLoadIntent(Context ctx, String sharedPrefsFilename) {
        // Explicit intent aimed at this service class, with the LOAD action that onHandleIntent
        // dispatches on.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast31237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sharedPrefsFilename);
        // A max age of 0 turns the staleness check off, so a load started from this intent never
        // reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives each service instance; LOAD and EXPAND also overwrite
        // it.
        MPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return MPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status, so it reports the last status written, even one left over
        // from an earlier run.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus oStatus = getStatus(ctx);
        return ((oStatus == PlaylistStatus.LOADING) || (oStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus oStatus = getStatus(ctx);
        return ((oStatus == PlaylistStatus.SAVING) || (oStatus == PlaylistStatus.EXPANDING));
    }
    
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // This file name must match the one saveStatus writes to, or status reads would always
        // fall back to UNKNOWN.
        SharedPreferences sp = ctx.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(SP_KEY_STATUS)) {
            // The stored string is an enum name written by saveStatus; valueOf throws
            // IllegalArgumentException for any other value.
            return PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        else return PlaylistStatus.UNKNOWN;
    }

//-----------------------------------------------------------------------------------
//  PlaylistManager Internal (Service-Scope) API
//-----------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before it is persisted, so a broadcast built right after this call
        // carries the new name.
        status = newStatus;
        saveStatus(SP_KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences sp = this.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31237.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reads status at send time, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String plistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, plistID);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when it loads, is not cancelled and is fresh enough; otherwise it
     * returns null, and the status explains why (a cancel is the exception).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist plist = null;
        MPlaylistLoader = new Playlist.PlaylistLoader();
        if (MPlaylistLoader != null) {
            try {
                // Captured before load(), so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                MPlaylistLoader.load(this, filename);
                // If load() was cancelled or failed, plist stays null. A failure sets
                // ERROR_LOADING; a cancel leaves the status for the caller to set.
                if (!MPlaylistLoader.isCancelled() && MPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!MPlaylistLoader.isCancelled() && !MPlaylistLoader.hasFailed()) {
                    // For example, with now = 1,000,000, timestamp = 900,000 and maxAge =
                    // 86,400,000, the age is 100,000 and the playlist counts as FRESH; a negative
                    // age (a timestamp in the future) counts as STALE whenever maxAge > 0.
                    long age = now - MPlaylistLoader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        plist = MPlaylistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(plist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException; it maps a missing file to
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    private void savePlaylist(Playlist plist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end
        // of the method.
        if ((plist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader so that onDestroy, which sees SAVING, will not cancel
            // this save.
            MPlaylistLoader = new Playlist.PlaylistLoader(plist);
            if (MPlaylistLoader == null) return;
            try {
                MPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the ERROR_SAVING path below, which is reached only for
                // invalid arguments or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

//-----------------------------------------------------------------------------------
//  Playlist Loader - Expander - Saver
//-----------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {

        // Check For Parameters
        if (intent == null) return;

        // Get Action
        final String mAction = intent.getAction();

        // Get Playlist Storage Filename
        String mFileName;

        // ------------------------------------------------------------
        // - ACTION_LOAD
        // ------------------------------------------------------------
        if (ACTION_LOAD.equals(mAction)) {

            // Set before the parameters are validated, so getStatus reports LOADING from the
            // moment handling begins.
            setStatus(PlaylistStatus.LOADING);

            Playlist plist;

            // Get Parameters
            mFileName = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only to intents not built by createLoadIntent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((mFileName == null) || "".equals(mFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(mFileName, null);
                return;
            }

            // Load Playlist
            plist = loadPlaylist(mFileName, maxAge);

            // Abort if Load is Cancelled
            if (MCancelled || ((MPlaylistLoader != null) && MPlaylistLoader.isCancelled()) || ((MPlaylistExpander != null) && MPlaylistExpander.isCancelled())) {
                // A cancel overrides whatever status loadPlaylist set, including FRESH, and
                // MPlaylist is left unchanged even if the load succeeded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(mFileName, null);
                return;
            }

            // If Playlist was not loaded (or is stale) then broadcast that.
            if (plist == null) {

                // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status name rides along so
                // receivers can tell these apart.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, mFileName);
                mBroadcastManager.sendBroadcast(broadcast);

            }

            // Broadcast Loaded Playlist
            else {

                if (plist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is updated before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    MPlaylist = plist;
                    broadcast.putExtra(EXTRA_FILENAME, mFileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                    mBroadcastManager.sendBroadcast(broadcast);
                }

            }

        }

        // ------------------------------------------------------------
        // - ACTION_EXPAND
        // ------------------------------------------------------------
        else if (ACTION_EXPAND.equals(mAction)) {

            setStatus(PlaylistStatus.EXPANDING);

            String oldPlaylistID;
            int filesResID;
            int titlesResID;
            int descriptionsResID;
            int trackTypesResID;
            boolean saveAfterExpanding;
            Playlist newPlaylist = null, mPlaylist;
            Resources resources;

            // Get Parameters
            filesResID          = intent.getIntExtra (EXTRA_FILES_RES_ID,       0);
            titlesResID         = intent.getIntExtra (EXTRA_TITLES_RES_ID,      0);
            descriptionsResID   = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID,0);
            trackTypesResID     = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            mFileName           = intent.getStringExtra     (EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename still lets the save flag through.
            saveAfterExpanding  = (!"".equals(mFileName) && intent.getBooleanExtra  (EXTRA_SAVE_AFTER_EXPANDING, false));

            // Get Playlist & VERIFY its non-null reference
            mPlaylist = MPlaylist;
            if (mPlaylist != null) {
                // The old ID is kept so the cancel and error broadcasts can name the playlist
                // being expanded.
                oldPlaylistID = mPlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Report if Expand is Cancelled
            if (MCancelled) {
                // A cancel that arrived before any work began ends the expand here, without
                // touching resources.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            }

            // Expand Playlist
            else if (mPlaylist != null) {
                resources = Podcast31237_PlaylistManager.this.getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and name, and the next
                    // lines copy over its author, image URL, description and link.
                    MPlaylistExpander = new Playlist.PlaylistExpander(mPlaylist.id, mPlaylist.name);
                    if (MPlaylistExpander != null) {
                        String [] filesResArr        = resources.getStringArray(filesResID);
                        String [] titlesResArr       = resources.getStringArray(titlesResID);
                        String [] descriptionsResArr = resources.getStringArray(descriptionsResID);
                        String [] trackTypesResArr   = resources.getStringArray(trackTypesResID);
                        MPlaylistExpander.author      = mPlaylist.author;
                        MPlaylistExpander.imageUrl    = mPlaylist.imageUrl;
                        MPlaylistExpander.description = mPlaylist.description;
                        MPlaylistExpander.link        = mPlaylist.link;
                        // The four resource arrays are passed together, in the order files,
                        // titles, descriptions, track types.
                        newPlaylist = MPlaylistExpander.addTracks(filesResArr, titlesResArr, descriptionsResArr, trackTypesResArr).build();
                    }
                }
            }

            // Abort if Expand is Cancelled
            if ((MPlaylistExpander != null) && MPlaylistExpander.isCancelled()) {
                // Catches a cancel that came in while the tracks were being added or the playlist
                // built.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            }

            // If there was a problem expanding the Playlist then show Error. Otherwise, broadcast Playlist.
            if (newPlaylist == null) {
                // newPlaylist stays null when getResources returned null or the build produced
                // nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistID);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, the same one the broadcast below announces.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent intentEXPANDED = new Intent();
                    intentEXPANDED.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentEXPANDED.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers that call getCurrentPlaylist see
                    // the expanded playlist.
                    MPlaylist = newPlaylist;
                    intentEXPANDED.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    mBroadcastManager.sendBroadcast(intentEXPANDED);
                }
                if (saveAfterExpanding) {
                    // Saving runs inside this same intent, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, and its broadcast follows the EXPANDED one.
                    savePlaylist(newPlaylist, mFileName);
                }
            }

        }

        // ------------------------------------------------------------
        // - ACTION_SAVE
        // ------------------------------------------------------------
        else if (ACTION_SAVE.equals(mAction)) {

            // Taken from the static field, so this saves whatever LOAD or EXPAND last stored
            // there.
            Playlist mPlaylist = getCurrentPlaylist();

            // savePlaylist sets SAVING again when its arguments are valid; setting it here also
            // covers the invalid case, which then moves to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Get Parameters
            mFileName = intent.getStringExtra(EXTRA_FILENAME);

            // Save Playlist
            savePlaylist(mPlaylist, mFileName);

        }

        // ------------------------------------------------------------
        // - ACTION_CANCEL
        // ------------------------------------------------------------
        else if (ACTION_CANCEL.equals(mAction)) {
            // Nothing to Do Here... Playlist Loading/Expanding is Cancelled at onStartCommand()
        }


    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
     * running now instead of waiting behind it; the CANCEL intent is still queued and later lands
     * in the empty branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check For Parameters
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        // Get Action
        final String mAction = intent.getAction();

        // Cancel Loading or Expanding
        if (ACTION_CANCEL.equals(mAction)) {
            MCancelled = true;
            if (MPlaylistLoader != null) {
                // Unlike onDestroy, this also cancels a loader that is saving.
                MPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (MPlaylistExpander != null) {
                MPlaylistExpander.cancel();
            }
            // Asks the service to stop once its queued work is done.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


}

/* vim: set ts=4 sw=4 sts=4 et: */
