/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the last loaded playlist with tracks from four
 * string-array resources, and SAVE writes the last loaded or expanded playlist to a file. The
 * static loadedPlaylist links these steps, so EXPAND and SAVE act on whatever the last LOAD,
 * EXPAND or setLoadedPlaylist call published. Every status change goes through setStatus, which
 * keeps the volatile field and the SharedPreferences copy in step, and outcomes are then sent as
 * local broadcasts. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader and expander while the worker is busy.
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
 * Loads, expands and saves playlists in the background.
 * - The current status is stored in SharedPreferences so it can be read by calling activities.
 * - Results are reported through local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED,
 *   PLAYLIST_EXPANDED and ERROR.
 */
public class Podcast31243_PlaylistManager extends IntentService
{
   /**
    * Every ACTION_ and BROADCAST_ string starts with the value returned by getActionPrefix, while
    * the EXTRA_ keys use a different prefix without Podcast31243.
    */
   private static final String ACTION_CANCEL = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.action.CANCEL";
   private static final String ACTION_LOAD = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.action.SAVE";

   private static final String BROADCAST_ERROR = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_SAVED = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_LOADED = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_NOT_LOADED = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   private static final String EXTRA_FILENAME = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";

   // We'll save the status of this service using SharedPreferences.
   private static final String PLAYLIST_STATUS_PREFS = "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   /**
    * The worker thread writes this through setStatus and onDestroy reads it on the main thread,
    * hence volatile. It is also the value sent as EXTRA_STATUS in error and not-loaded broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * These hold the loader and expander of the current job, so onStartCommand and onDestroy, which
    * run on the main thread, can cancel them while the worker is inside load or build.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches. It
    * belongs to this instance, so a service created afterwards starts with false.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;   // only for playlist broadcasts

   /**
    * Static so it outlives each service instance. LOAD and EXPAND publish into it and EXPAND and
    * SAVE read it, so without an earlier publish EXPAND ends in ERROR_EXPANDING and SAVE ends in
    * ERROR_SAVING.
    */
   private static Playlist loadedPlaylist;

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent with no age
    * extra, which gets the one-day default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31243_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   public Podcast31243_PlaylistManager()
   {
      super("Podcast31243_PlaylistManager");
   }

   public static String getActionPrefix()
   {
      return "net.rendavo.dourous.salehalmaghamsi.Podcast31243.PlaylistManager.";
   }

   /**
    * Returns the playlist only when the load neither failed nor was cancelled and it passes the
    * age check. Every other path returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or
    * with status left at LOADING if the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before load, so age is measured from the start of the load, not
            // its end.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Check the age of the loaded playlist before using it
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               long age = currentTime - playlistLoader.timestamp;
               // Example: with the default maxAge of 86,400,000 ms and a timestamp 90,000,000 ms
               // old, age exceeds the limit, giving STALE and a null playlist. A timestamp in the
               // future gives a negative age and is also stale, while a maxAge of 0 or less skips
               // the check.
               if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told here, inside the load, before onHandleIntent checks the
                  // cancel flags and publishes the playlist.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (playlistLoader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException io)
         {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the persisted status so other components can query it without a service reference. With
    * no stored key the result is UNKNOWN, and a stored string that is not a PlaylistStatus name
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
      if (sp != null && sp.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   private void broadcastSaved(String filename)
   {
      Intent intent1 = new Intent();
      intent1.setAction(BROADCAST_SAVED);
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      intent1.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent1);
   }

   /**
    * The status extra comes from the field, so callers run setStatus before this. The filename and
    * playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously on the worker thread, so the new status is stored before any
    * broadcast that follows, and a receiver calling readStatus sees it.
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences sp = getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
      if (sp != null)
      {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, gives ERROR_SAVING without touching the loader.
    * Otherwise status moves to SAVING and then SAVED with a saved broadcast, or to ERROR_SAVING
    * with an error broadcast if save throws.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // The playlist is wrapped in a loader to use its save method. This also replaces
         // playlistLoader, which onDestroy leaves alone while status is SAVING.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch (IOException io)
            {
               io.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * The single place status changes, keeping the field used by broadcasts and onDestroy in step
    * with the stored copy that readStatus returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper cw)
   {
      return (readStatus(cw) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A pending or running load is marked cancelled on destroy except while saving, so a save
      // under way is not flagged. A pending or running expander is cancelled in either case.
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is
            // absent; createLoadIntent supplies 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // Checked after loadPlaylist returns, so a playlist that loaded but was cancelled
               // meanwhile is neither published nor broadcast as loaded.
               if (cancelled ||
                     (playlistLoader != null && playlistLoader.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     // Broadcast the loaded message
                     if (playlist != null)
                     {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so a receiver calling getLoadedPlaylist
                        // gets this playlist.
                        setLoadedPlaylist(playlist);
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                     }
                  }
                  else
                  {
                     Intent intent1 = new Intent();
                     intent1.setAction(BROADCAST_NOT_LOADED);
                     intent1.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status set inside loadPlaylist, such as STALE or NOT_FOUND, travels
                     // with the not-loaded broadcast so receivers can tell why the load gave
                     // nothing.
                     intent1.putExtra(EXTRA_STATUS, status.name());
                     intent1.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(intent1);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist originalPlaylist = getLoadedPlaylist();
            if (originalPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               // The id is kept before the work starts, so error broadcasts sent after expansion
               // still name the original playlist.
               String origPlaylistId = originalPlaylist.id;

               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A null filename with the flag set still
               // saves, and savePlaylist then reports ERROR_SAVING.
               boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;
               // A cancel that arrived before expansion starts returns here without building
               // anything.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylist.id);
                  return;
               }
               else if (originalPlaylist != null)
               {
                  Resources r = getResources();
                  if (r != null)
                  {
                     playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                     if (playlistExpander != null)
                     {
                        // Each resource id defaults to 0 when its extra is absent, and the four
                        // arrays are passed unchanged to addTracks.
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // Copy the custom props from the original playlist
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // The feed's author, image, link and description are copied before
                        // addTracks and build, so the expanded playlist keeps the original's.
                        expander.author = originalPlaylist.author;
                        expander.imageUrl = originalPlaylist.imageUrl;
                        expander.link = originalPlaylist.link;
                        expander.description = originalPlaylist.description;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a cancelled expander reports
               // CANCELLED_EXPANDING even if build returned a playlist. A null result without a
               // cancel is ERROR_EXPANDING.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService gets the expanded playlist, which is also published just
                  // after through setLoadedPlaylist.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  // Broadcast the expanded message with the new playlist ID
                  if (expandedPlaylist != null)
                  {
                     Intent intent1 = new Intent();
                     intent1.setAction(BROADCAST_EXPANDED);
                     intent1.addCategory(Intent.CATEGORY_DEFAULT);
                     // Published before the broadcast, so getLoadedPlaylist already returns the
                     // expanded playlist when receivers handle it, and a later SAVE writes it.
                     setLoadedPlaylist(expandedPlaylist);
                     intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(intent1);
                  }
                  // Save using expandedPlaylist, not originalPlaylist
                  if (save)
                  {
                     // Saving runs after the broadcast and moves status on to SAVING, then SAVED
                     // or ERROR_SAVING, so the stored status no longer reads EXPANDED once this
                     // returns.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, origPlaylistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVE writes whatever getLoadedPlaylist holds, and savePlaylist sets SAVING again
            // itself.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // CANCEL is handled here because onStartCommand runs on the main thread at once, while
         // onHandleIntent would only see it after the running job. super still queues the intent,
         // and it does nothing there.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
