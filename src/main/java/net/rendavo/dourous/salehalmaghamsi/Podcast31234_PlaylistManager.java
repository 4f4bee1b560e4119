/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * also writes it to SharedPreferences so that the static is…/getStatus helpers can read it from
 * any component. The static currentPlaylist links the actions: a successful load sets it, expand
 * reads it as the condensed input and replaces it with the expanded result, and save writes it
 * out. Expand and save therefore depend on an earlier load. Cancel intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks between steps.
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

public class Podcast31234_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status passed to setStatus. It is volatile because the worker
	 * thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so it refers to the loader for the current step.
	 * onStartCommand and onDestroy reach it from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so any load or expand that this
	 * instance handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/** The playlist most recently loaded or expanded, set through setCurrentPlaylist.
	 * <p><code>currentPlaylist</code> is <code>null</code> if it has not been set
	 * yet. It is only accessible via the static method getCurrentPlaylist.</p>
	 */
	private static Playlist currentPlaylist;

	public Podcast31234_PlaylistManager() {
		super("Podcast31234_PlaylistManager");
	}

	/**
	 * Shared root for the action and broadcast names and for the preferences file name, so
	 * changing it renames all three.
	 */
	public static String getActionPrefix() {
		return "net.rendavo.dourous.salehalmaghamsi.Podcast31234.PlaylistManager.";
	}

	private static String getBroadcastPrefix() {
		return getActionPrefix() + "broadcast.";
	}

	/**
	 * This is a separate literal rather than a name built from getActionPrefix, so extra keys do
	 * not follow changes to the action prefix.
	 */
	private static final String EXTRA_PREFIX = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix() + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix() + "PLAYLIST_SAVED";

	private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * For example, "…Podcast31234.PlaylistManager." becomes "…Podcast31234.PlaylistManager".
	 * saveStatus and getStatus must both use this name to see the same stored status.
	 */
	private static final String SHARED_PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf("."));	// strips trailing period (".")
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Setting the max age to 0 makes loadPlaylist accept a stored playlist of any age. Without
	 * this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31234_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load, and sets the matching status
	 * for each case except cancellation. Example: with maxAgeMillis 500 and a timestamp 1000 ms
	 * before now, the age is 1000, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which also counts as stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// The time is read before load, so the time spent loading is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if(! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					long playlistAge = now - playlistStore.timestamp;
					// A maxAgeMillis of zero or less accepts a playlist of any age.
					if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistStore.hasFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet. The stored value is always written with
	 * name(), so valueOf can map it back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		ContextWrapper context = contextWrapper;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * All three checks read the persisted status rather than the service's field, so they work
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * The field is static, so the value is shared across the process. It stays null until a load
	 * or expand succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** @param playlist The playlist to register as the "current" one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it is sent.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		ContextWrapper context = this;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * rdf is the target file name. A null playlist, or a null or empty name, skips the write and
	 * still reports ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String rdf) {

		boolean okay = true;
		if(playlist == null || rdf == null || "".equals(rdf)) {
			okay = false;
		}
		if(okay) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, rdf);
				} catch (IOException e) {
					okay = false;
					e.printStackTrace();
				}
			}
		}

		if(okay) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(rdf);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(rdf, /*playlistID*/null);
		}
    }

	/**
	 * EXTRA_STATUS takes the current status field, so callers must call setStatus before sending.
	 */
	private void sendErrorBroadcast(String rdf, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(rdf != null) {
			broadcastIntent.putExtra(EXTRA_FILE_NAME, rdf);
		}
		if(playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	private void sendSavedBroadcast(String rdf) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, rdf);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a save in progress is not cut short. Only
		// a pending or running loader, or expander, is cancelled here.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				if(playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// When the extra is absent, the default is 86400000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, /*playlistID*/null);
				} else {
						playlist = loadPlaylist(filename, maxAgeMillis);
						// Cancellation is checked after loadPlaylist returns, because a cancel
						// from onStartCommand can arrive mid-load. In that case the result is
						// dropped and CANCELLED_LOADING is reported.
						if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendErrorBroadcast(filename, /*playlistID*/null);
						} else if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							// The broadcast carries the status that loadPlaylist set, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				// Expanding needs a playlist that an earlier load made current. Without one, the
				// step ends in ERROR_EXPANDING.
				final Playlist condensed = currentPlaylist;
                if(condensed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(/*rdf*/null, /*playlistID*/null);
                } else {
					String playlistID = condensed.id;
                    // A missing resource extra gives id 0, which getStringArray cannot resolve.
                    int rssRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int rssTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int rhoRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audioTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String rdf = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving is skipped for an empty file name. A null name still passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(rdf) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation is checked here, before building, and again after build,
					// because onStartCommand can cancel the expander while it works.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(/*rdf*/null, condensed.id);
						return;
					} else if(condensed != null) {
						ContextWrapper context = this;
						if(context != null) {
							Resources res = context.getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(condensed.id, condensed.name);
								if(expander != null) {
									String[] files = res.getStringArray(rssRes);
									String[] titles = res.getStringArray(rssTitlesRes);
									String[] descriptions = res.getStringArray(rhoRes);
									String[] trackTypes = res.getStringArray(audioTypesRes);
									Playlist.PlaylistExpander playlistExpander = expander;
									// Carry the condensed playlist's attributes over to the expanded one.
									playlistExpander.title = condensed.title;
									playlistExpander.link = condensed.link;
									playlistExpander.description = condensed.description;
									playlistExpander.imageUrl = condensed.imageUrl;
									playlist = playlistExpander.addTracks(
											files,
											titles,
											descriptions,
											trackTypes
									).build();
								}
							}
						}
					}
                    // An expander cancelled during build discards its result, even if build
                    // returned a playlist.
                    if(expander != null) {
                        if(expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(/*rdf*/null, playlistID);
							return;
                        }
                    }
                    if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the
						// condensed one as current.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The optional save runs after the EXPANDED broadcast, so the status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, rdf);
						}
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(/*rdf*/null, playlistID);
                    }
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If none is current, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String rdf = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(playlist, rdf);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// takes effect in the middle of a task. The super call still queues the cancel intent, and
		// onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is stored both in the field and in preferences, so in-process readers and the
	 * static getStatus helpers agree.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(PREF_STATUS, playlistStatus);
	}
}
