/*
 * Runs as a queued background service that loads a playlist file, expands the loaded playlist with
 * track arrays taken from app resources, and saves it back to a file, reporting each outcome
 * through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time by
 * onHandleIntent on the worker thread. CANCEL takes effect in onStartCommand on the main thread,
 * where it sets shared volatile flags and the loader and expander states. Every status change goes
 * through updateStatus, which keeps the status field and a SharedPreferences copy in step so
 * static helpers can read it from other components. The loaded playlist lives in a static field,
 * so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setLoadedPlaylist left there.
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

/*
	This service loads the playlist from a file, expands it and saves it.
 */
public class Podcast31231_PlaylistManager
extends IntentService
{
	public Podcast31231_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast31231_PlaylistManager");
	}

	/**
	 * Writes the status both to the field that the broadcasts read and to the preferences file
	 * that getStoredStatus reads. The broadcasts take the status from the field, so this must be
	 * called before the broadcast that reports it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	// Broadcast constants
    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	/**
	 * PLAYLIST_LOADED carries the filename and playlist id. PLAYLIST_NOT_LOADED carries the
	 * filename and status, SAVED carries the filename, and EXPANDED carries the id. ERROR carries
	 * the status plus whichever of filename or id is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";


	// Playlist file name
	private static final String EXTRA_FILENAME =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";

	// Playlist ID
	private static final String EXTRA_PLAYLIST_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";

	// File containing the playlist loader status
	private static final String STATUS_FILE =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31231.PlaylistManager";

	/**
	 * Being a method, it can be called from field initializers written above it, such as
	 * BROADCAST_PREFIX; every action and broadcast name starts with this string.
	 */
	public static String getPrefix(){ return "net.rendavo.dourous.salehalmaghamsi.Podcast31231.PlaylistManager."; }

	// Playlist loader status stored in the status file
	static final String PREF_STATUS = "STATUS";

	// Loaded playlist
	private static Playlist loadedPlaylist;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcaster;

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the expiry check in loadPlaylist
	 * so a file of any age is accepted. An intent without this extra would get the 24-hour default
	 * in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, context,  Podcast31231_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is stale, missing, unreadable or the load
	 * was cancelled, leaving the reason in status for the NOT_LOADED broadcast. The loader is kept
	 * in a field so onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel this returns null and leaves the status as the caller set it;
				// onHandleIntent then checks for cancellation. A failure sets ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check if loaded playlist has expired
					final long ageMillis = now - playlistLoader.timestamp;
					// A timestamp in the future (negative age) also counts as expired. Example:
					// with maxAgeMillis 86400000 and a file stamped 90000000 ms before now, the
					// age 90000000 exceeds the limit, so the result is STALE and null. With
					// maxAgeMillis 0 the check is skipped.
					if((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						// Expired
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						// Not expired or expiration not enforced
						// Convert data to a Playlist object
						playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must stay ahead of the IOException one, because FileNotFoundException is its
				// subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist thisPlaylist, final String filename)
	{
		boolean error = false;
		if((thisPlaylist == null) || (filename == null) || "".equals(filename))
			error = true;
		else {
			updateStatus(PlaylistStatus.SAVING);
			// The loader is held in the field while saving; onDestroy sees status SAVING and
			// leaves it uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(thisPlaylist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if(error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN until storeStatus has written something. The stored string must be a
	 * PlaylistStatus constant name, as storeStatus writes it, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
                contextWrapper.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf
						(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings =
				getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so once updateStatus returns, getStoredStatus
				// reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The static field is shared by all instances of the service and by callers. EXPAND and SAVE
	 * read it, so a LOAD or setLoadedPlaylist must fill it first, else they end in an error
	 * status.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist thisPlaylist) {
		loadedPlaylist = thisPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the service's field, so any
	 * ContextWrapper, such as an activity, can call them.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus thisPlaylistStatus = getStoredStatus(contextWrapper);
		return ((thisPlaylistStatus == PlaylistStatus.LOADING) ||
				(thisPlaylistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus thisPlaylistStatus = getStoredStatus(contextWrapper);
		return (thisPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus thisPlaylistStatus = getStoredStatus(contextWrapper);
		return ((thisPlaylistStatus == PlaylistStatus.SAVING) ||
				(thisPlaylistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the failure status with
	 * updateStatus first. The filename and playlistId extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Playlist status extra
	static final String EXTRA_STATUS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Actions
	private static final String ACTION_LOAD =
			Podcast31231_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND =
			Podcast31231_PlaylistManager.getPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE =
			Podcast31231_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			Podcast31231_PlaylistManager.getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile since onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		// Local Broadcast Manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked CANCELLED, except while status is
		// SAVING, so a running save goes on.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 86400000 ms, that is 24 hours;
				// createLoadIntent passes 0 instead.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if(filename == null  || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, since a cancelled load returns
					// null and would otherwise be reported as NOT_LOADED. The expander check also
					// catches a cancelled expander left in the field by an earlier EXPAND in this
					// instance.
					if(cancelled ||
							((playlistLoader != null) &&
									playlistLoader.isCancelled()) ||
							((playlistExpander != null) &&
									playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that calls getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// If nothing is loaded, this ends at ERROR_EXPANDING with neither id nor filename
				// in the broadcast.
				Playlist thisPlaylist = loadedPlaylist;
				if(thisPlaylist != null) {
					String playlistId = thisPlaylist.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still asks
					// for a save. savePlaylist then rejects it with ERROR_SAVING after the
					// EXPANDED broadcast.
					final boolean saveAfterExpanding =
							(!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false));
					Playlist expandedPlaylist = null;
					// A CANCEL received before this point stops the expansion before any resources
					// are read.
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					}
					else if(thisPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander takes the loaded playlist's id, title, author, image
							// URL, description and link, then adds tracks from the four arrays.
							// build() returns the expanded playlist.
							playlistExpander =
									new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if(playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = thisPlaylist.author;
								playlistExpander.imageUrl = thisPlaylist.imageUrl;
								playlistExpander.description = thisPlaylist.description;
								playlistExpander.link = thisPlaylist.link;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build wins, and any playlist it
					// produced is discarded.
					if((playlistExpander != null) &&
							playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist before the broadcast and
						// the optional save, so a later SAVE writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,
							   final int flags,
							   final int startId) {
		// This runs on the main thread as each intent arrives, before the intent is queued, so a
		// CANCEL takes effect while an earlier intent is still being handled. The CANCEL intent
		// itself is still queued by super.onStartCommand and does nothing in onHandleIntent.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
