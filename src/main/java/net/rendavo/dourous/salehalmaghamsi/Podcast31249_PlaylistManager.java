/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by the intent's action and reporting each outcome as a local broadcast. Every
 * status change goes through setStatus, which stores it in a volatile field and in private shared
 * preferences, so other components can query it through readStatus and the is… helpers without
 * binding to the service. The loaded or expanded playlist is kept in a static field that expand
 * and save read, so a load (or setCurrentPlaylist) has to come before them. A cancel request is
 * acted on in onStartCommand on the main thread, which flags the running loader or expander while
 * an earlier intent may still be in progress.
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

public class Podcast31249_PlaylistManager extends IntentService {
	/**
	 * Base for the action and broadcast names, and also the name of the shared-preferences file
	 * that holds the status.
	 */
	public static final String AC = "net.rendavo.dourous.salehalmaghamsi.Podcast31249.PlaylistManager";
	private static final String APT = AC
			+ ".action.";
	public static final String ACTION_LOAD = APT
			+ "LOAD";
	public static final String ACTION_EXPAND = APT
			+ "EXPAND";
	public static final String ACTION_SAVE = APT
			+ "SAVE";
	public static final String ACTION_CANCEL = APT
			+ "CANCEL";
	
	private static final String BCT = AC
			+ ".broadcast."; 
	public static final String BCA_PLAYLIST_LOADED = BCT
			+ "PLAYLIST_LOADED";
	public static final String BCA_PLAYLIST_EXPANDED = BCT
			+ "PLAYLIST_EXPANDED";
	public static final String BCA_PLAYLIST_SAVED = BCT
			+ "PLAYLIST_SAVED";
	public static final String BCA_PLAYLIST_NOT_LOADED = BCT
			+ "PLAYLIST_NOT_LOADED";
	public static final String BCA_ERROR = BCT
			+ "ERROR";
	
	/**
	 * Extras use a different prefix from actions and broadcasts, so their keys must be taken from
	 * these constants rather than built from AC.
	 */
	private static final String EXTRA_COMMON = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager"
			+ ".extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_COMMON
			+ "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_COMMON
			+ "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_COMMON
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_COMMON
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_COMMON
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_COMMON
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_COMMON
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_COMMON
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_COMMON
			+ "STATUS";

	private static final String PC = AC + ".";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default age limit when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long MAXIMUM_PLAYLIST_AGE_MILLISECS = 24 * 1000 * 60 * 60; // 24 hours
	
	/**
	 * Volatile because onStartCommand on the main thread writes these task fields while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after one cancel request every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives a single service instance and can be read by other classes
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast31249_PlaylistManager() {
		super("Podcast31249_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PC;
	}
	
	/**
	 * Passing 0 as the maximum age turns off the staleness test in loadPlaylist, which only
	 * applies a limit greater than zero.
	 */
	static Intent createLoadIntent(Context context, String loadPlaylistFile) {
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD,
				null, context, Podcast31249_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME,
				loadPlaylistFile);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L); // age doesn't matter
		return loadPlaylistIntent;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; a stale file, a missing
	 * file, an I/O error or a cancelled loader yields null with the status set to match (a
	 * cancelled loader leaves LOADING in place).
	 */
	private Playlist loadPlaylist(String loadPlaylistFile, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return playlist;
		}

		try {
			// first, load from the local file
			long startTimeMillisecs = System.currentTimeMillis();
			loadTask.load(this, loadPlaylistFile);
			if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
				// Example: with the 86,400,000 ms limit, a file stamped 25 hours before the start
				// has an age of 90,000,000 ms and is STALE; a timestamp later than the start gives
				// a negative age and is also treated as STALE.
				long fileAge = startTimeMillisecs - loadTask.timestamp;
		    	if (maxPlaylistAgeMillisecs > 0 &&
		    	   (fileAge < 0 || fileAge > maxPlaylistAgeMillisecs)) {
		    		setStatus(PlaylistStatus.STALE);
		    	} else {
					// load existing playlist
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
		    	}
			} else if (loadTask.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value must be a PlaylistStatus
	 * constant name, because valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
				contextWrapper.getSharedPreferences(AC, Context.MODE_PRIVATE);
		if (sharedPref != null
				&& sharedPref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCA_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The broadcast carries the status field as it is at the time of the call, so callers set the
	 * final status first.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCA_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so when this returns other components see the new status
	 * through readStatus.
	 */
	private void saveStatus(String preferenceKey, PlaylistStatus status) {
		SharedPreferences sharedPref =
				getSharedPreferences(AC, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				editor.commit(); 
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist dummyPlaylist) {
		currentPlaylist = dummyPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader to write it out; a null playlist or a null or empty
	 * filename goes straight to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String loadPlaylistFile) {
		if (playlistToSave != null &&
				loadPlaylistFile != null && !"".equals(loadPlaylistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask, so a cancel that arrives during the save acts on this saving
			// loader.
			loadTask = new Playlist.PlaylistLoader(playlistToSave);
			if (loadTask == null) {
				return;
			}

			try {
				loadTask.save(this, loadPlaylistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(loadPlaylistFile);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// if we reached this point, something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(loadPlaylistFile, null);
	}
	
	/**
	 * Keeps the in-memory status and the stored status in step; every transition in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status.equals(PlaylistStatus.LOADING) ||
				status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status.equals(PlaylistStatus.SAVING) ||
				status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are sent through this local manager, so it has to exist before any intent is
		// handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress, so the write can finish;
		// the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isPending() || loadTask.isRunning())) {
	    	loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
	    	expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	long maxPlaylistAgeMillisecs = MAXIMUM_PLAYLIST_AGE_MILLISECS;
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast31249_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even an invalid request
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String loadPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						maxPlaylistAgeMillisecs);
				if (loadPlaylistFile != null && !"".equals(loadPlaylistFile)) {
					Playlist playlist = loadPlaylist(loadPlaylistFile, maxPlaylistAgeMillisecs);
					// Cancellation overrides the load result, even a successfully loaded playlist;
					// a cancelled expander left over from an earlier expand also counts.
					if (cancelled ||
							loadTask != null && loadTask.isCancelled() ||
							expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadPlaylistFile, null);
						return;
					}
					if (playlist != null) {
						// create an intent to signal loaded playlist
				        if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCA_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							Podcast31249_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME,
									loadPlaylistFile);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
				        }
					}
					else {
						// create an intent to signal that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCA_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, loadPlaylistFile);
						broadcaster.sendBroadcast(broadcastIntent);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadPlaylistFile, null);
					return;
				} 
			} else if (Podcast31249_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept by an earlier load; without one it fails
				// at once.
				Playlist playlist = currentPlaylist; 
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is absent and is passed unchanged
				// to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only for a non-empty filename; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(savePlaylistFile) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expandedPlaylist = null;
					return;
				} else {
					expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
							descriptionsResId, trackTypesResId);
				}

				// A cancel during expansion outranks any playlist that was built.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
			        if (expandedPlaylist != null) {
						// create an intent to signal expanded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCA_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast31249_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
			        }
					// The save runs inside the same intent, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, savePlaylistFile);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Podcast31249_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, savePlaylistFile);
			} else if (Podcast31249_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}		
	}

	/**
	 * Builds a new playlist with the given playlist's id, title, description, language, author and
	 * image URL, and with tracks read from the four string-array resources. expandTask is assigned
	 * before the arrays are read, so a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist dummyPlaylist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (resources == null) {
			return expandedPlaylist;
		}
		expandTask = new Playlist.PlaylistExpander(dummyPlaylist.id, dummyPlaylist.title);
		if (expandTask == null) {
			return expandedPlaylist;
		}
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		expandTask.description = dummyPlaylist.description;
		expandTask.language = dummyPlaylist.language;
		expandTask.author = dummyPlaylist.author;
		expandTask.imageUrl = dummyPlaylist.imageUrl;
		expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
		return expandedPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loadTask != null)
	        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expandTask != null)
	        		expandTask.cancel();
	        	stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
