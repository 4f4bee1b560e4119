/*
 * Background IntentService that loads, expands and saves one shared playlist, handling queued
 * intents one at a time on its worker thread. LOAD reads a file through PlaylistLoader, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. A successful LOAD or EXPAND stores its result in the static currentPlaylist,
 * and outcomes are announced by local broadcast. Each status change goes through setStatus, which
 * also stores it in private SharedPreferences for readStatus and the isX helpers. CANCEL is acted
 * on in onStartCommand, on the main thread, so it can flag a loader or expander that is already
 * running.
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

public class Podcast31250_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError also sends it as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so once set, each later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields so CANCEL or onDestroy can flag the current job; they are not reset when a
	 * job ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance; successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast31250_PlaylistManager() {
		super("Podcast31250_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a file of any age; an intent without this extra would
	 * default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
				Podcast31250_PlaylistManager.class);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * With its trailing dot removed, this prefix is also the SharedPreferences file name that
	 * holds the status.
	 */
	public static String getActionPrefix() {
		return "net.rendavo.dourous.salehalmaghamsi.Podcast31250.PlaylistManager.";
	}
	
	/**
	 * Returns null when the file is missing, I/O fails, the copy is too old, or the loader is
	 * cancelled or has failed. When cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		// Assigned before loading so a CANCEL arriving mid-load can flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the call.
				long dateMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = dateMillisecs - loader.timestamp;
					// A max age of 0 or less skips the check. Example: max age 86400000 with a
					// file stamped 90000000 ms ago gives STALE; a timestamp in the future gives a
					// negative age, also STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the value stored by setStatus from any context and returns UNKNOWN when the key is
	 * absent; valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Sent only after a successful save; it carries just the filename.
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra, which is read from the status field, so
	 * setStatus must run before this call.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * commit writes synchronously, so the new value is stored before the job moves on.
	 */
	private void writeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
	 * error broadcast; success ends as SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, and while the status is SAVING onDestroy leaves it
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
					// The return keeps the error path below for failures only.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * Updates the field, used by broadcasts and onDestroy, and the stored copy, used by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored value rather than the field, so callers can ask without a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast31250_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast31250_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast31250_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends broadcasts and runs only after onCreate, so the manager is ready by
		// then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not flagged; otherwise a pending or running
		// load is marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding holds for the whole job,
				// including the early error return.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillisecs = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				Playlist playlist;
				playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Any cancel flag, including one on a loader or expander left from an earlier job,
				// yields CANCELLED_LOADING even when loadPlaylist already returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
						i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra
					// tells receivers which one.
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(i);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPANDING is stored first, so isExpanding and the other helpers report it during
				// the whole job.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist srcPlaylist = Podcast31250_PlaylistManager.currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String srcPlaylistId = srcPlaylist.id;
				
				Playlist playlist = null;
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id it cannot resolve, so each of the four ids must be supplied.
				int filesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// An empty filename turns saving off, but a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(playlistFilename)) {
					save = intent.getBooleanExtra(
							"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				// A cancel that arrived before building starts is reported with the source
				// playlist's id.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else if (srcPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Tracks come from the four parallel resource arrays; author, link,
						// description and image URL are copied from the source playlist.
						expander = new Playlist.PlaylistExpander(srcPlaylist.id, 
								srcPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							
							expander.author = srcPlaylist.author;
							expander.link = srcPlaylist.link;
							expander.description = srcPlaylist.description;
							expander.imageUrl = srcPlaylist.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				// Catches a cancel that arrived while the tracks were being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which replaces
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Saving runs after the EXPANDED broadcast, so the stored status then moves on
					// to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist the save ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist srcPlaylist = Podcast31250_PlaylistManager.currentPlaylist;
				String playlistFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
				savePlaylist(srcPlaylist, playlistFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before super queues the intent, so it can flag a job already running in
			// onHandleIntent; the queued CANCEL is later ignored there.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if other intents are queued,
				// and onDestroy then flags any job still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
