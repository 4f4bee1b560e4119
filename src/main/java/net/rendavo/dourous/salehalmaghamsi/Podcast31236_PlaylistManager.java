/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, picking the work by intent action and reporting each outcome through local broadcasts.
 * Each step records a PlaylistStatus twice: in the volatile field, for broadcasts, and in private
 * shared preferences, so the static readStatus helpers can check progress from elsewhere. The
 * static currentPlaylist is the shared state between requests. A successful load or expansion sets
 * it, and EXPAND and SAVE read it, so one of those must succeed before EXPAND or SAVE can do
 * anything. A CANCEL intent is acted on in onStartCommand, which marks the running loader or
 * expander cancelled while the worker is still busy.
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

public class Podcast31236_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix returns this prefix, and every action and broadcast name below starts with
	 * it.
	 */
	private final static String ACTION_PREFIX 				   = "net.rendavo.dourous.salehalmaghamsi.Podcast31236.PlaylistManager.";
	private final static String ACTION_LOAD  	 	           = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE 	 	           = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND 	 	           = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL 	 	           = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras use a prefix without the "Podcast31236" part.
	private final static String EXTRA_PREFIX                   = "net.rendavo.dourous.salehalmaghamsi.PlaylistManager.";
	
	private final static String EXTRA_FILENAME      		   = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID   		   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS   		           = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * When the extra is absent, LOAD uses a one-day default (24*60*60*1000 = 86,400,000 ms).
	 * loadPlaylist treats a value of 0 or less as no age limit.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * These are IDs of string-array resources read by EXPAND. A missing extra becomes 0, which
	 * getStringArray rejects with Resources.NotFoundException.
	 */
	private final static String EXTRA_FILES_RES_ID      	   = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID     	   = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID    	   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * This flag has no effect when the filename is the empty string.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This preferences file holds the last status under PREF_STATUS, committed by saveStatus and
	 * read back by readStatus.
	 */
	private final static String PREFS_NAME            		 = "net.rendavo.dourous.salehalmaghamsi.Podcast31236.PlaylistManager";
	private final static String PREF_STATUS            		 = "STATUS";
	
	/**
	 * The worker thread writes this field, and onDestroy reads it on the main thread, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Only onStartCommand sets this, when a CANCEL arrives. LOAD checks it after its work and
	 * EXPAND checks it before starting.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This holds the loader of the latest load or save. onStartCommand and onDestroy cancel it by
	 * writing its state field directly.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The field is static so it outlives each service instance. IntentService stops itself when
	 * its queue empties, so a later request may run on a new instance that reads this value.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate. Every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Podcast31236_PlaylistManager() {
		super("Podcast31236_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save in progress runs to the
		// end. Only a pending or running load is marked cancelled here.
		if(status != PlaylistStatus.SAVING &&
		   fileHandler != null &&
		  (fileHandler.isPending() ||
		   fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null &&
		  (expander.isRunning() ||
		   expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename    = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always puts 0 here, which turns off the age check. The one-day
			// default applies only to intents built elsewhere without the extra.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	
			// A null or empty name fails before any loader is created. For null, broadcastError
			// leaves out the filename extra; for "", it sends "".
			if (filename == null ||
		        "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. When the playlist is
			// fresh, it also passes it to AudioService.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Handle cancellation.
			if (cancelled         || 
				(fileHandler != null && fileHandler.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				// A cancel beats any result, even a playlist that loaded fully. The expander check
				// also catches an expander left cancelled by an earlier EXPAND on this same
				// instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// broadcastPlaylistLoaded stores the playlist as currentPlaylist before it sends.
				this.broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				// Status here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				this.broadcastPlaylistNotLoaded(status, filename);
			}
		}
		else if(ACTION_EXPAND.equals(action)){
			// EXPAND builds on currentPlaylist, so a LOAD or EXPAND must have succeeded on some
			// instance before this.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist basePlaylist   	       = currentPlaylist;
			
			// With no base playlist, the error broadcast carries neither a filename nor a playlist
			// id.
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String  playlistID      	       = basePlaylist.id;
			final int     filesResID      	       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int     titlesResID     	       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int     descriptionsResID 	   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int     trackTypesResID 	       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String  filename          	   = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test and only fails later. savePlaylist then reports
			// ERROR_SAVING, after the EXPANDED broadcast has already gone out.
			final boolean saveAfterExpanding       = !"".equals(filename) && 
					                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			
			// Handle cancellation.
			if (cancelled) {
				// A CANCEL handled before this point stops expansion before any resources are
				// read.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			else {
				final Resources res = getResources();
			    if (res != null)
				{
				    // The expander takes the base playlist's id and title here, and its author,
				    // image, link and description below. So the expanded playlist keeps the base
				    // metadata.
				    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					
					if (expander != null) {
						final String[] files        = res.getStringArray(filesResID);
						final String[] titles       = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descriptionsResID);
						final String[] trackTypes   = res.getStringArray(trackTypesResID);
						
						// The volatile field is read once into a local, so the setup and build
						// below all use the same expander.
						final Playlist.PlaylistExpander playlistExpander = expander;
						playlistExpander.author      = basePlaylist.author;
						playlistExpander.imageUrl    = basePlaylist.imageUrl;
						playlistExpander.link        = basePlaylist.link;
						playlistExpander.description = basePlaylist.description;
						
						// The four resource arrays go to addTracks together, and build turns the
						// result into the new playlist.
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Handle cancellation.
			if (expander != null && expander.isCancelled()) {
				// A cancel that lands during addTracks or build throws the result away, even if
				// build returned a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			
			if (playlist != null) {
				// EXPANDED is set before any save. savePlaylist then moves the status to SAVING
				// and then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and currentPlaylist all get the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
			
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}
		else if(ACTION_SAVE.equals(action)){
			
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE writes whatever currentPlaylist holds now. If it is null, savePlaylist reports
			// ERROR_SAVING and writes nothing.
			final Playlist playlistToSave = currentPlaylist;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlistToSave, filename);
		}
		else if(ACTION_CANCEL.equals(action)){
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * IntentService calls this on the main thread, unlike onHandleIntent. So a CANCEL takes effect
	 * while a LOAD or EXPAND is still running on the worker. The CANCEL intent is still passed to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent i, int j, int k){
		if(i != null &&
		   ACTION_CANCEL.equals(i.getAction())) {
			
			cancelled = true;
			
			if(fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(i, j, k);
	}
	
    
    /**
     * Any component holding a ContextWrapper can check progress this way without binding to the
     * service. If the key has never been written, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		
    	PlaylistStatus preference = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		String scene = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		preference = PlaylistStatus.valueOf(scene);
		}
    	
    	return preference;
    }
    
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the last committed status. Once a job writes its end status, they return
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return  (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return  (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows it is
	 * sent.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The playlist is stored first, so a receiver that calls getCurrentPlaylist in response
	 * already sees it.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Podcast31236_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra(EXTRA_FILENAME,    filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is sent as its enum name, which a receiver can turn back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Podcast31236_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is read from the field at send time, so callers must call setStatus first.
	 * Every call site in this class does.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS,   status.name());
		
		if (filename   != null) {
			intent.putExtra(EXTRA_FILENAME,   filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Keeps the field and the stored preference in step: the field feeds the broadcasts and the
	 * preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist skips the staleness
	 * check and accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = 
			new Intent(Podcast31236_PlaylistManager.ACTION_LOAD, null, context, Podcast31236_PlaylistManager.class);
		
		intent.putExtra(Podcast31236_PlaylistManager.EXTRA_FILENAME,    filename);
		intent.putExtra(Podcast31236_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
			
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and sets status to
	 * match except on cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// The loader goes in the field, not a local, so onStartCommand and onDestroy can cancel it
		// mid-load.
		fileHandler = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (fileHandler != null) {
			try {
				// now is taken before loading, so the age is measured from the time of the
				// request, not from when a slow load ends.
				long now = System.currentTimeMillis();
				
				fileHandler.load(this, filename);
		
				// A cancelled load sets no status here. LOADING stays until onHandleIntent
				// replaces it with CANCELLED_LOADING.
				if(!fileHandler.isCancelled() &&
				   !fileHandler.hasFailed()) {

					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age is larger than maxAge, so the result is STALE. A negative age, where the
					// timestamp is later than now, is also STALE.
					final long age = now - fileHandler.timestamp;
					
					if (maxAge > 0 && 
						(age < 0    || age > maxAge)){
						
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}
					
					playlist = fileHandler.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// NOT_FOUND lets receivers tell a missing playlist from an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING below.
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces fileHandler with a saving loader. While status is SAVING, onDestroy
			// leaves it alone, but a CANCEL in onStartCommand still marks it cancelled.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			
			if (fileHandler == null) {
				return;
			}
			
			try {
				// Ensure catch clause.
				if (false) {
					throw new IOException(); 
				}
				
				fileHandler.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast helpers call this too. Whatever is stored here becomes the base for the next
	 * EXPAND and the playlist written by the next SAVE.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
}
