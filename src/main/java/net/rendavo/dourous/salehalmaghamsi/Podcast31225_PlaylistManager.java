/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file, checks its age and, if
 * fresh, makes it the static current playlist. An expand builds a new playlist from the current
 * one plus four string-array resources, and a save writes the current playlist to a file. Each
 * status change is kept both in memory and in shared preferences, so the static status checks work
 * from any context. A cancel request acts as soon as it is delivered, by flagging the service and
 * cancelling the active loader or expander.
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

public class Podcast31225_PlaylistManager extends IntentService {          // manages Playlists and broadcasts their availability
  private static final String ACTION_LOAD = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.action.CANCEL";
  /**
   * Every broadcast action begins with the string getActionPrefix returns; the extra keys below
   * use a different prefix, so they do not.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR = "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so it outlives each service instance, which stops itself once its queue is empty; it is
   * set by a successful load or expand and by setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;                                 // the most recently-loaded Playlist

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel the running task.
   */
  private volatile Playlist.PlaylistLoader playlistFile;                   // the PlaylistLoader
  private volatile Playlist.PlaylistExpander expander;                     // the PlaylistExpander
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;         // the status of the Playlist most recently loaded
  private volatile boolean cancelled;                                      // if true, the intent's requested task has been cancelled
  private LocalBroadcastManager localBroadcastManager;                     // the local broadcast manager

  public Podcast31225_PlaylistManager() {
    super("Podcast31225_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this extra
   * onHandleIntent would use its one-day default.
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, c, Podcast31225_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    // readStatus and saveStatus drop the trailing dot from this to name the shared preferences
    // file.
    return "net.rendavo.dourous.salehalmaghamsi.Podcast31225.PlaylistManager.";
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error. On
   * cancel or failure the status is set to CANCELLED_LOADING or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // Stored in the field rather than a local, so a cancel arriving on the main thread can mark
    // this loader cancelled mid-load.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null) { return null; }
    try {
      Playlist playlist = null;
      // Taken before the load, so the time spent reading the file is not counted in the age.
      long now = System.currentTimeMillis();

      playlistFile.load(this, filename);
      // Cancellation is checked first, so a loader that is both cancelled and failed reports
      // CANCELLED_LOADING.
      if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
        setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
      } else {
        long age = now - playlistFile.timestamp;
        // A max age of 0 or less skips the check. Otherwise a timestamp in the future (negative
        // age) is also stale. With the one-day default of 86,400,000 ms, a file stamped 90,000,000
        // ms ago gives an age of 90,000,000, which exceeds the limit, so the status is STALE and
        // null is returned.
        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist is passed to AudioService; stale, failed or cancelled loads are
          // not.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      return playlist;

    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);

    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Uses the same preferences file as saveStatus; until a status has been saved the result is
    // UNKNOWN.
    SharedPreferences sharedPref = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers must call setStatus before this for the broadcast to
    // carry the new value.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor ed = sharedPref.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after setStatus returns
        // sees the new value.
        ed.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    // No playlist, or a missing or empty filename, fails at once with ERROR_SAVING and an error
    // broadcast carrying the filename as given.
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field so onDestroy and a cancel can see it; onDestroy leaves the loader alone
    // while the status is SAVING.
    playlistFile = new Playlist.PlaylistLoader(playlistToSave);
    if (playlistFile == null) { return; }
    try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    // Each change is persisted as well as kept in memory, which lets isExpanding and the other
    // static checks answer from other components.
    this.status = status;
    saveStatus("STATUS", this.status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set in onCreate, before any intent is handled, since every broadcast below goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left to finish; otherwise a pending or running
    // loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel the playlistFile IO task
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();                                        // cancel the expander IO task
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default applies only when the intent lacks the extra; createLoadIntent always
        // supplies 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day by default
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins over the result. Even if loadPlaylist returned a playlist and set
          // FRESH, the status becomes CANCELLED_LOADING, only an error is broadcast, and
          // currentPlaylist is not replaced.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else {
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a successful, uncancelled load replaces the shared playlist that expand and
              // save read.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(i);
            } else {
              Intent i = new Intent();
              i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(i);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the shared playlist once, so the whole expansion works on the same source; with no
        // prior load or setCurrentPlaylist it is null and the request ends with ERROR_EXPANDING.
        Playlist sourcePlaylist = currentPlaylist;
        Playlist playlist = null;

        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          playlist = null;

          // All four resource ids are required; a missing extra yields 0, and getStringArray
          // throws for an id that names no resource.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          Resources resources = getResources();
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null one does not, and savePlaylist then reports
          // ERROR_SAVING after the expanded broadcast.
          boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null && resources != null) {

            // Stored in the field so a cancel delivered through onStartCommand can reach it while
            // tracks are added.
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (expander != null) {

              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The new playlist takes its id and title from the source, copies these details from
              // it too, and then adds tracks from the four arrays.
              expander.author = sourcePlaylist.author;
              expander.imageUrl = sourcePlaylist.imageUrl;
              expander.description = sourcePlaylist.description;
              expander.link = sourcePlaylist.link;
               playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }

          // A cancel that reached the expander wins even if build produced a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, whose id the broadcast carries.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one, so a later save request writes it.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(i);
            }
            if (save) {
              // Runs after the expanded broadcast; savePlaylist moves the status on to SAVED or
              // ERROR_SAVING and sends its own broadcast.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Set here as well, so even a request with bad input passes through SAVING before
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever was last loaded, expanded or set; if there is nothing, savePlaylist
        // reports ERROR_SAVING.
        Playlist savingPlaylist = currentPlaylist;
        savePlaylist(savingPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel takes
    // effect while the worker is still busy with an earlier request. The cancel intent itself is
    // still queued and does nothing in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // This class sets the flag only here and never clears it, so it lasts for the life of this
      // service instance.
      cancelled = true;
      // stop playlistFile loader
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // stop expander
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }


}
