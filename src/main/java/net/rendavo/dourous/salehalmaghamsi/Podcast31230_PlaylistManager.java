/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves it back to a file. Each step
 * records a status in a volatile field and in a private shared-preferences file, so other
 * components can poll it through readStatus and its helpers, and results go out as local
 * broadcasts. The static currentPlaylist is the state shared between requests: a load or
 * setCurrentPlaylist must fill it before expand or save have anything to work on. A cancel request
 * is caught in onStartCommand, before it is queued, so it can reach the loader or expander of the
 * request already running.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31230_PlaylistManager extends IntentService {
	private static final String STATUS = "STATUS";
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	//
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Podcast31230_PlaylistManager() {
		super("Podcast31230_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which turns off the staleness test in loadPlaylist, so a file of
	 * any age loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context, Podcast31230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		//
		return intent;
	}

	/**
	 * The prefix ends with a dot; readStatus and saveStatus drop that last character to form the
	 * preferences file name.
	 */
	public static String getActionPrefix() {
		return "net.rendavo.dourous.salehalmaghamsi.Podcast31230.PlaylistManager.";
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. It sets a
	 * status for each of these except cancellation, which onHandleIntent reports. The loader is
	 * kept in a field so onStartCommand and onDestroy can cancel it while load runs.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long loadedAt = System.currentTimeMillis();
				loader.load(this, filePath);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( !loader.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative value means the stored timestamp is ahead of the clock. Example:
					// with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the
					// elapsed time exceeds the limit, so the result is STALE and null is returned.
					long elapsedTime = loadedAt - loader.timestamp;
					if (
							( maxAgeMilliseconds > 0 )
							&&
							(
									( elapsedTime < 0 )
									||
									( elapsedTime > maxAgeMilliseconds )
							)
					) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if ( ( prefs != null ) && prefs.contains(STATUS) )
		{
			String storedResourceId = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(storedResourceId);
		}
		return result;
	}

	//
	private static final String ACTION_LOAD =
			getActionPrefix()
					+
					"action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix()
					+
					"action.SAVE";
	private static final String ACTION_EXPAND =
			getActionPrefix()
					+
					"action.EXPAND";
	private static final String ACTION_CANCEL =
			getActionPrefix()
					+
					"action.CANCEL";
	//
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";
	//
	static final String EXTRA_FILE_PATH =
			EXTRA_PREFIX
					+
					"extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECONDS =
			EXTRA_PREFIX
					+
					"extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX
					+
					"extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX
					+
					"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX
					+
					"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX
					+
					"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX
					+
					"extra.TRACK_TYPES_RES_ID";
	//
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX
					+
					"extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX
					+
					"extra.STATUS";
	//
	private static final String BROADCAST_ERROR =
			getActionPrefix()
					+
					"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix()
					+
					"broadcast.PLAYLIST_SAVED";
	//
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix()
					+
					"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix()
					+
					"broadcast.PLAYLIST_NOT_LOADED";
	//
	static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix()
					+
					"broadcast.PLAYLIST_EXPANDED";

	/**
	 * The broadcast manager is set here, and every broadcast method depends on it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always attached, so receivers can tell which failure occurred.
	 * The path and id are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		//
		intent.putExtra(EXTRA_STATUS, status.name());
		//
		if ( filePath != null ) {
			intent.putExtra(EXTRA_FILE_PATH, filePath);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		//
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is on disk before the request goes on, and
	 * readStatus from another component sees it.
	 */
	private void saveStatus(String statusName, PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString(statusName, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Requests run one at a time on the worker thread. The action picks between load, expand and
	 * save. Cancel is already handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILE_PATH);
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000L); // 24 hrs max age
				// A null or empty path fails at once with ERROR_LOADING, without touching the
				// loader.
				if ( ( path == null ) || "".equals(path) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, since onStartCommand can set
					// the flag or cancel the loader or expander while loading runs.
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else {
						if ( playlist != null ) {
							// should not be null
							if (playlist != null) {
								// send a broadcast
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								//
								currentPlaylist = playlist;
								//
								resultIntent.putExtra(EXTRA_FILE_PATH, path);
								// currentPlaylist now holds this playlist, so later expand and
								// save requests act on it.
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							//
						} else {
							// The status extra tells receivers why there is no playlist: STALE,
							// NOT_FOUND or ERROR_LOADING from loadPlaylist.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILE_PATH, path);
							broadcastManager.sendBroadcast(resultIntent);
							//
						}
					}
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					//
					Playlist expandedPlaylist;
					// Expanding needs a playlist already loaded or set. Without one, the request
					// ends with ERROR_EXPANDING.
					if ( currentPlaylist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String playlistId = currentPlaylist.id;
						//
						expandedPlaylist = null;
						// Each resource id defaults to 0 when absent, and getStringArray is then
						// called with that id as given.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						//
						final String filename = intent.getStringExtra(EXTRA_FILE_PATH);
						//
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						//
						if ( cancelled ) {
							// The return skips the result handling below, so no expanded broadcast
							// or save follows.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						} else if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title.
								// Author, image URL, description and language are copied next, so
								// the built playlist keeps them.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									// The four arrays are passed to addTracks together, in the
									// order files, titles, descriptions, track types.
									String[] tracks = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									//
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.description = currentPlaylist.description;
									expander.language = currentPlaylist.language;
									//
									expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
								}
							}
						}
						//
						if ( ( expander != null ) && expander.isCancelled() ) {
							// This is checked before expandedPlaylist, so a cancel during
							// addTracks or build is reported as cancelled even if a playlist was
							// built.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if ( expandedPlaylist != null ) {
							//
							setStatus(PlaylistStatus.EXPANDED);
							//
							AudioService.onPlaylistExpanded(expandedPlaylist);
							//
							// send a broadcast
							if (expandedPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								//
								currentPlaylist = expandedPlaylist;
								//
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							// Saving comes after the expanded broadcast and reuses savePlaylist,
							// so save success or failure is broadcast separately.
							if ( saveAfterExpanding ) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Save always writes currentPlaylist; the intent supplies only the file path.
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						final String filename = intent.getStringExtra(EXTRA_FILE_PATH);
						savePlaylist(currentPlaylist, filename);
					} else {
						// By the time a cancel is dequeued here, onStartCommand has already acted
						// on it, so nothing is left to do.
						if (ACTION_CANCEL.equals(action)) {
						}
					}
				}
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING. Otherwise the playlist
	 * is wrapped in a new loader that writes it, and that loader replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ( ( playlist == null ) || ( filename == null ) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			//
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) {
			} else {
				try {
					loader.save(this, filename);
					//
					setStatus(PlaylistStatus.SAVED);
					// send a broadcast
					broadcastPlaylistSaved(filename);
					//
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy in this process. The preferences copy feeds the
	 * static status checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast31230_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * All three checks read the persisted status, not the field, so they work from any component
	 * with a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if ( status != null ) {
			if ( status == PlaylistStatus.LOADING ) {
				result = true;
			} else {
				if ( status == PlaylistStatus.EXPANDING ) {
					result = true;
				}
			}
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if ( status != null ) {
			if ( status == PlaylistStatus.SAVING ) {
				result = true;
			} else {
				if ( status == PlaylistStatus.EXPANDING ) {
					result = true;
				}
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		if ( status != null ) {
			if ( status == PlaylistStatus.EXPANDING ) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Runs before the request is queued, so a cancel can reach work already running on the worker
	 * thread. Other intents pass straight to the superclass for queuing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if ( loader != null ) {
					// The loader is cancelled by setting its state directly, while the expander
					// has a cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
			// The loader is left alone while saving so that a save in progress is not cancelled
			// when the service is destroyed.
			if ( status != PlaylistStatus.SAVING ) {
				if (loader != null) {
					if (loader.isPending() || loader.isRunning()) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
			}
		//
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		//
		super.onDestroy();
	}
}
