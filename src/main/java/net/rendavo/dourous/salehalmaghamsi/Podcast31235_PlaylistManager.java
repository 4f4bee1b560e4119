/*
 * Loads, expands and saves a single playlist one request at a time on the IntentService worker
 * thread, and reports each outcome to receivers in this process through local broadcasts. Every
 * step records a PlaylistStatus twice: in a volatile field and in private shared preferences.
 * Because of that second copy, the static helpers can report progress to any component without
 * holding this service. The playlist from a successful load or expand is kept in a static field.
 * EXPAND extends it with tracks taken from string-array resources and SAVE writes it out, so a
 * load must succeed before either has anything to work on. A CANCEL intent is handled in
 * onStartCommand on the main thread: it marks the running loader and expander cancelled, then
 * stops the service.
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

public class Podcast31235_PlaylistManager extends IntentService
{
	//current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Prefix for the action names only; the extra keys use a different prefix, so callers must use
	 * these constants rather than rebuild the strings.
	 */
	public static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi.Podcast31235.PlaylistManager.";
	/**
	 * Request actions that callers send to this service; the broadcast actions below are what the
	 * service sends back.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; ERROR and
	 * NOT_LOADED carry EXTRA_STATUS holding the PlaylistStatus name.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";
	/**
	 * Loader and expander of the request being handled; volatile because onHandleIntent assigns
	 * them on the worker thread while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loaderThread;
	private volatile Playlist.PlaylistExpander expanderThread;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a CANCEL arrives and never reset in this instance, so any load or expand it handles
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled = false;

	public Podcast31235_PlaylistManager()
	{
		super("Podcast31235_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so the stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String str) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, str);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Returns the playlist only when the load finished and is fresh enough; every other outcome
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		loaderThread = new Playlist.PlaylistLoader();
		if (loaderThread != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loaderThread.load(this, filename);
				if (!loaderThread.isCancelled() && !loaderThread.isPending() && !loaderThread.hasFailed())
				{
					Playlist playlist = null;
					long age = now - loaderThread.timestamp;
					// Example: with maxAgeMS 86400000 and a timestamp 90000000 ms before now, age
					// is 90000000, which is STALE. A timestamp in the future gives a negative age,
					// which is also STALE. A maxAgeMS of 0 or less accepts any age.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS))
					{
						// A stale playlist is not read; null is returned, and onHandleIntent then
						// broadcasts NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loaderThread.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					return playlist;
				}
				else if (loaderThread.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached when the loader was cancelled or still pending, with status left as the caller
		// set it, or after a caught exception.
		return null;
	}

	/**
	 * Reads the status that setStatus persisted and gives UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31235.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast31235_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ACTION_ERROR with the current status; the filename and playlist id are added only when
	 * non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker goes on and
	 * readStatus in another component sees it.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.Podcast31235.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING. Otherwise the playlist
	 * is written through a PlaylistLoader that wraps it, and the result is broadcast as SAVED or,
	 * on IOException, as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write; onDestroy checks for it and leaves this loader's state
		// alone.
		setStatus(PlaylistStatus.SAVING);
		this.loaderThread = new Playlist.PlaylistLoader(playlist);
		if (this.loaderThread != null)
		{
			try
			{
				loaderThread.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than this instance's field, which is why they
	 * can be static and work from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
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
		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the write is not marked cancelled; otherwise a
		// pending or running loader and expander are cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loaderThread != null && (loaderThread.isPending() || loaderThread.isRunning())) {
			loaderThread.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expanderThread != null && (expanderThread.isRunning() || expanderThread.isPending())) {
			expanderThread.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // default max age is 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and takes priority over a loaded
				// playlist; it also counts an expander cancelled during an earlier EXPAND in this
				// instance.
				final boolean canceled = this.cancelled || (loaderThread != null && loaderThread.isCancelled()) || (expanderThread != null && expanderThread.isCancelled());
				if (canceled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Null without cancellation covers STALE, NOT_FOUND, ERROR_LOADING, and
					// LOADING when the loader did not finish; EXTRA_STATUS tells receivers which
					// one applies.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist already in currentPlaylist, normally from an earlier
				// LOAD; without one the request ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = loadedPlaylist.id;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so senders must
				// supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander copies the loaded playlist's id, name, title, author,
						// description and category, then appends tracks built from the four
						// parallel arrays.
						expanderThread = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expanderThread != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expanderThread.title = loadedPlaylist.title;
							expanderThread.author = loadedPlaylist.author;
							expanderThread.description = loadedPlaylist.description;
							expanderThread.category = loadedPlaylist.category;
							playlist = expanderThread.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled from onStartCommand during addTracks or build gives
				// CANCELLED_EXPANDING even if a playlist was built.
				if (expanderThread != null && expanderThread.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces currentPlaylist, so a later SAVE writes the
					// expanded version.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loaderThread != null) {
					loaderThread.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expanderThread != null) {
					expanderThread.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on to the worker queue, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
