/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the action and calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist. Every outcome sets a status that
 * setStatus keeps in a field and also writes to private shared preferences, so static helpers such
 * as isLoadingOrExpanding can read it without a service instance. The last loaded or expanded
 * playlist sits in a static field shared by every instance and caller. Cancel intents are caught
 * in onStartCommand on the main thread, ahead of the queue, which flags the running loader or
 * expander and stops the service; onDestroy does the same unless a save is under way.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31228_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this Podcast31228 prefix, while extras use EXTRA_PREFIX, so the
	 * two kinds of key never collide.
	 */
	protected static final String ACTION_PREFIX = getActionPrefix();
	protected static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	protected static final String PREFS_NAME = "net.rendavo.dourous.salehalmaghamsi.Podcast31228.PlaylistManager";

	public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	protected static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields so a cancel arriving on the main thread can reach whichever loader or
	 * expander the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is what a later expand or save works on.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31228_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	public static String getActionPrefix() {
		return "net.rendavo.dourous.salehalmaghamsi.Podcast31228.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
	 * status is left as LOADING; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// The time is taken before loading, so age is measured from the start of the request.
			// With the one-day default, a timestamp 5,000 ms old passes, a timestamp older than
			// 86,400,000 ms is STALE, and a timestamp later than this moment gives a negative age,
			// which is also STALE.
			long loadCheckTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
			long age = loadCheckTime - playlistLoader.timestamp;
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here; onHandleIntent stores it as the loaded playlist
			// only after this returns.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// Kept apart from ERROR_LOADING so receivers of the not-loaded broadcast can tell a
			// missing file from a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted value, so it reflects the most recent setStatus by any instance; an
	 * absent key gives UNKNOWN, and a stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status name goes into the intent, so callers must call setStatus before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows each setStatus call.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		android.content.SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			android.content.SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist covers a save or expand with nothing loaded yet; the error broadcast may
		// carry a null filename.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			// error: no playlist or filename to save to.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a cancel during a save targets this loader, though
		// onDestroy leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * Every change is both kept in memory and persisted, which the static is... helpers rely on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_PREF_KEY, status);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the stored value, not the field, so any ContextWrapper can query them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Podcast31228_PlaylistManager() {
		super("Podcast31228_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we're not in the middle of saving the playlist, stop loading.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// The state is set directly on the loader rather than through a cancel method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/** This method handles the intents to load, expand/edit, and save a playlist. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)	return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first, so a load interrupted by a cancel before loadPlaylist returns leaves
			// LOADING stored.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default of 86,400,000 ms applies only when the extra is absent;
			// buildLoadIntent always passes 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					1000 * 60 * 60 * 24 // 1 day
					);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING even when a playlist came back. A cancelled expander left over
			// from an earlier expand in this instance also counts.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else
			if (playlist != null) {
				if (playlist != null) {
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver that calls getLoadedPlaylist sees
					// the new playlist.
					setLoadedPlaylist(playlist);
					intentLoaded.putExtra(EXTRA_FILENAME, fileName);
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}
			} else {
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status names the reason, for example NOT_FOUND, STALE or ERROR_LOADING.
				intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
				intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intentNotLoaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			// Expanding needs a playlist from an earlier load or expand.
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The old id is kept for the error broadcasts below.
			final String oldId = loadedPlaylist.id;
			// Missing resource id extras default to 0, so each must be supplied and name a string
			// array.
			final int filesRes = intent.getIntExtra(FILES_RES_ID, 0);
			final int titlesRes = intent.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int typesRes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saving is still attempted and then savePlaylist
			// reports ERROR_SAVING.
			final boolean saveAfterExpand = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) && (!"".equals(fileName));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander keeps the loaded playlist's id, title, images, link and
					// description. Only the tracks come from the resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesRes);
						final String[] titles = resources.getStringArray(titlesRes);
						final String[] descriptions = resources.getStringArray(descriptionsRes);
						final String[] types = resources.getStringArray(typesRes);
						
						playlistExpander.imageUrl = loadedPlaylist.imageUrl;
						playlistExpander.coverImage = loadedPlaylist.coverImage;
						playlistExpander.link = loadedPlaylist.link;
						playlistExpander.description = loadedPlaylist.description;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during the build wins over any result it produced.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
			} else
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before setLoadedPlaylist stores it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers see the expanded playlist.
						setLoadedPlaylist(expandedPlaylist);
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentExpanded);
					}
				// Saving reuses savePlaylist, so the status moves from EXPANDED to SAVING and then
				// to SAVED or ERROR_SAVING, and the saved broadcast follows the expanded one.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// Set before anything else so an onDestroy during this request leaves the loader
			// running.
			setStatus(PlaylistStatus.SAVING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, fileName);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is read by a request already on the worker thread, or by the next one
				// if this instance keeps running.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends this instance, so onDestroy then runs its own cancel checks.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent lets it pass with no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
