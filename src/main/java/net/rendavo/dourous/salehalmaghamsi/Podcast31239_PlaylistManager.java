/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast under the action prefix. Each step
 * records its PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can poll progress through the static getStatus helpers without binding to the
 * service. A successful load or expand stores its result in the static current playlist, which
 * later expand and save requests read; if none is set, expand reports ERROR_EXPANDING and save
 * reports ERROR_SAVING. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags the field, the loader and the expander so the worker's later checks see it.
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
import java.util.concurrent.TimeUnit;

public class Podcast31239_PlaylistManager extends IntentService {

	//= ACTIONs
	static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	//= Extras
	static final String EXTRA_FILENAME =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 
			TimeUnit.HOURS.toMillis(24);
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which is destroyed once its queue
	 * empties, and stays readable by the next instance in the process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = 
			"net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager";

	public Podcast31239_PlaylistManager() {
		super("Podcast31239_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context cx, String filename) {
		Intent intent = 
				new Intent(ACTION_LOAD, null, cx, Podcast31239_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return 
				"net.rendavo.dourous.salehalmaghamsi" + ".Podcast31239.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it works without a running service; it gives UNKNOWN when no
	 * status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusPref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusPref);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, because savePlaylist has then replaced it
	 * with the loader that writes the file.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null 
				&& (playlistLoader.isPending() 
						|| playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() 
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours only if the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled flag, loader or expander reports CANCELLED_LOADING and discards
					// any playlist that loadPlaylist returned.
					if (cancelled 
							|| (playlistLoader != null 
									&& playlistLoader.isCancelled()) 
							|| (playlistExpander != null 
									&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}			
					else {
						// A null playlist carries the status loadPlaylist set; for example, a file
						// 30 hours old with the 24-hour default becomes STALE and is sent as
						// PLAYLIST_NOT_LOADED with STATUS set to STALE.
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist already
							// get the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

				else {
					// Missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field; it is the playlist from the last load or
				// expand.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {

					Playlist expandedPlaylist = null;
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// True when a cancel arrived before this intent was reached.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {

						Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.copyright = currentPlaylist.copyright;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;

								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// the cancelled case above returns before reaching these checks
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else {
	
						if (expandedPlaylist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast, as in the load case.
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);

								// Saving follows the broadcast, so the status moves from EXPANDED
								// through SAVING to SAVED or ERROR_SAVING.
								if (save) {
									savePlaylist(expandedPlaylist, filename);
								}
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and turns a null playlist or filename into
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * with status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// onDestroy checks this loader's state
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist loadedPlaylist = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from the time of the request.
				long thisMoment = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAgeMillis = 
							thisMoment - playlistLoader.timestamp;
					// A max age of 0 or less accepts any timestamp; otherwise, with 24 hours
					// (86,400,000 ms), a file saved 10 hours ago (36,000,000 ms) is FRESH, and a
					// timestamp in the future gives a negative age and STALE.
					if (maxAgeMillis <= 0L 
							|| ((playlistAgeMillis >= 0L) 
									&& (playlistAgeMillis <= maxAgeMillis))) {
						
						loadedPlaylist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// Kept apart from other IO errors so receivers can tell a missing file from a
				// broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Every path that does not reach SAVED ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null 
				&& filename != null 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field that onDestroy checks, which is why onDestroy skips the loader
			// while SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread as soon as the intent is delivered, so a cancel reaches the loader
	 * and expander while the worker is still busy; the super call still queues the intent, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy once the worker finishes.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast31239_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
}
