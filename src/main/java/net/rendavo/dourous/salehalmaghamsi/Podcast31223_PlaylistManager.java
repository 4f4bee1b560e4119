/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent's action. Each step records a PlaylistStatus both in the instance field and
 * in private SharedPreferences, so the static helpers can read it from any ContextWrapper, and
 * each outcome is sent as a local broadcast carrying the filename, playlist id or status name. The
 * loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and SAVE need one
 * put there first by LOAD or setCurrentPlaylist. CANCEL is caught on the main thread in
 * onStartCommand, which flags the volatile cancelled field and the running loader or expander.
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

public class Podcast31223_PlaylistManager extends IntentService {
	
	/**
	 * Mirrored into SharedPreferences by setStatus; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this instance, so any later LOAD
	 * or EXPAND handled by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept so onDestroy and a CANCEL can reach the loader in flight; replaced on each load and
	 * each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept so onDestroy and a CANCEL can reach the expander in flight; replaced on each expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a stale file from a missing or unreadable one through STATUS:
		// loadPlaylist leaves it at STALE, NOT_FOUND or ERROR_LOADING when it returns null.
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for their
	 * absence; STATUS names which step failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
		
	/**
	 * commit() writes synchronously, so a readStatus from another component right after this sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}			
	}
	
	/**
	 * Defaults to UNKNOWN when nothing was ever saved; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
		SharedPreferences prefs = context.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}
	
	/**
	 * Reads preferences rather than the field, so callers need no reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	public Podcast31223_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Podcast31223_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here rather than in the constructor because the service's Context is usable only
		// from onCreate on.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running load is stopped, but a save in progress is left alone
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
		// within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; buildLoadIntent sends 0, which
				// loadPlaylist treats as no age limit.
				long maxAge = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
					return;
				}
				// Blocks until loading ends; loadPlaylist returns a playlist only on its FRESH
				// path.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel outranks the result: even a loaded playlist is dropped if CANCEL
				// arrived during the load.
				if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); 
				} else if(playlist == null) {
					broadcastPlaylistNotLoaded(filename);
				} else {
					// Published only on success, so a failed or cancelled LOAD leaves the previous
					// playlist in place for EXPAND and SAVE.
					currentPlaylist = playlist;
					broadcastPlaylistLoaded(filename,
							playlist.id);
				}
				return;
			}
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist finalPlaylist = null;
				String playlistId = playlist.id;
				int filesId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savePlaylistFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so the choice then rests on
				// SAVE_AFTER_EXPANDING alone and savePlaylist reports ERROR_SAVING for it.
				boolean savePlaylist = (!"".equals(savePlaylistFilename) &&
						intent.getBooleanExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));
				// Checked before the resource arrays are read, so a CANCEL that came earlier skips
				// the expansion work.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
							Resources resources = getResources();
							if(resources != null) {
								// Assigned to the field before the work starts so a CANCEL or
								// onDestroy on the main thread can stop it mid-build.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// Copied from the loaded playlist so the expanded one keeps
									// its title, description, author and image.
									expander.title = playlist.title;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									finalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
				}
				// Checked before finalPlaylist, so a cancelled expander ends as
				// CANCELLED_EXPANDING even if build returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(finalPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and currentPlaylist is
					// replaced only after that.
					AudioService.onPlaylistExpanded(finalPlaylist);
					currentPlaylist = finalPlaylist;
					broadcastPlaylistExpanded(finalPlaylist.id);
					// The save runs in this same worker call, after EXPANDED was broadcast, and
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if(savePlaylist) {
						savePlaylist(finalPlaylist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing is there, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
			return ;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field, so while status is SAVING onDestroy leaves it running, though a
		// CANCEL still flags it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			// Success returns early; an IOException falls through to ERROR_SAVING and an error
			// broadcast with the filename.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// Taken before loading, so age measures the saved timestamp against the moment the
				// load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// maxAge <= 0 accepts any age; otherwise the file must be 0 to maxAge ms old.
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
					// 90000000, so STALE; a timestamp later than now gives a negative age and is
					// also STALE.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of a fresh playlist here, before onHandleIntent
						// publishes it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Matches the start of every action and broadcast string used here, but not the extra keys,
	 * which use a shorter prefix.
	 */
	public static String actionPrefix() {
		return "net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent with a MAX_AGE of 0, so the saved playlist is accepted
	 * however old it is.
	 */
	static Intent buildLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.LOAD",
				null, context, Podcast31223_PlaylistManager.class);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker may be busy with the very intent
			// being cancelled; flagging the loader and expander lets that running call notice it.
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31223.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
