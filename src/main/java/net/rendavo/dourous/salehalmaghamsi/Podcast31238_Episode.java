/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind, stop,
 * stream, download, cancel, delete and share it. In onStart the activity binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers, so audioService and cacheService are set in the
 * connection callbacks and cleared again in onStop or on disconnect. showTrack fills the header
 * from the AudioItem at trackIndex, then pulls cache status and saved progress from the cache
 * service and play state from the audio service. Play, pause and stop go to AudioService as
 * intents, and broadcasts from the audio service, file downloader and cache service drive the seek
 * bar, status text, buttons and cache menu items, each filtered by comparing its URI with
 * getCurrentFile. The playback position is mirrored into the cache service's per-file progress so
 * an episode reopens where it was left.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.rendavo.dourous.salehalmaghamsi.AudioService.PlaybackState;
import net.rendavo.dourous.salehalmaghamsi.CacheItem.CacheState;

public class Podcast31238_Episode extends AndromoActivity {
	/**
	 * Resource id of the podcast, looked up once in onCreate while still -1; showTrack only uses
	 * it to build an analytics title string.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none yet. It is saved under "Track"
	 * for recreation, and getCurrentFile, the menus and the receivers all resolve the shown
	 * episode through playlist.getItem(trackIndex), checking the result for null.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item, so the share case in
	 * onOptionsItemSelected can only be reached when this is true.
	 */
	private boolean shareEnabled = false;
	/**
	 * Default mode used by the play button and context item 15. onStart replaces it with the saved
	 * preference; in STREAM mode playWithMode plays uncached downloadable tracks over the network,
	 * in any other mode it downloads them first with autoplay.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	/**
	 * audioConnected turns true only once onServiceConnected has a non-null service;
	 * audioBindRequested keeps onStart from issuing a second bindService while one is pending.
	 * onStop resets both when it unbinds.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pair of flags as for the audio service, for the cache service binding made in onStart.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * Flipped on each blinkTimer tick so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete items and the
	 * context menu omits both download entries.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Menu item references captured in onCreateOptionsMenu; they stay null until the options menu
	 * is first built, which is why every updater checks them for null before use.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread; used
	 * to restore the status text a few seconds after a delete.
	 */
	private final Handler handler = new Handler();
    /**
     * toolbarTint starts from a fixed default and is kept whenever the theme lookup in applyTint
     * yields no style.
     */
    private int toolbarColor;
    private int toolbarTint = 0xdfffffff;
	
	/**
	 * This is called when the toolbar colors are known.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int tint)
    {
        // A swatch of -1 means no toolbar color is known, so the backgrounds keep their layout
        // colors and only the tint is applied below.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            // Change the background of any labels we want to match the toolbar.
			LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null)
            {
                controlsBackground.setBackgroundColor(toolbarColor);
            }
            
			LinearLayout headerBackground = (LinearLayout) findViewById(R.id.episode_header);
            if (headerBackground != null)
            {
            	headerBackground.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even without a swatch; a tint of -1 makes applyTint resolve the tint from the
        // toolbar theme instead.
        applyTint(tint);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_episode_main);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast31238_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast Episode";
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers on this manager, and
        // onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31238_activity_title);
        
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps whatever id its own
        // layout gives it instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(-1);
        	View inflatedLayout = stub.inflate();
        	if (inflatedLayout == null)
        	{
        		stub.setVisibility(View.GONE);
        	}
        }
        
        // The button fields are null on first creation, so they are looked up here;
        // registerForContextMenu makes a long press on play, pause or the button area open
        // onCreateContextMenu.
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
        	registerForContextMenu(buttonsView);
        }
		
		if (podcastId == -1)
		{
			podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31238");
		}
		
		// A restored trackIndex is only shown here if a playlist is already set; otherwise
		// onStart, which loads the playlist, calls showTrack with the restored index.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
            	showTrack(trackIndex);
            }
		}
		
		// If we don't have a track yet, try to get one from the intent.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31238_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

        // Loads the content ad into its container; onDelayedAdLoad repeats the same call later.
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
		
		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Resolves the default text tint from the toolbar theme so controls are tinted before any
        // swatch arrives.
        applyTint(-1);
	}
    /**
     * A tint of -1 means look it up from R.attr.toolbar_theme; if that attribute resolves to 0 the
     * previous toolbarTint is kept. The tint is then applied to the play and pause icons with
     * SRC_IN, which keeps each icon's shape but replaces its color, and to five text labels.
     * Missing views are skipped.
     */
    private void applyTint(int tint)
    {
        if (tint == -1)
        {
            // Find a default text color
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                // Two-step lookup: the int from createThemedContext is handed to resolveColor, and
                // that result becomes the stored tint.
                tint = ThemeUtils.createThemedContext(this, styleId);
                tint = ThemeUtils.resolveColor(tint);
                this.toolbarTint = tint;
            }
        }
        else
        {
            this.toolbarTint = tint;
        }
        
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
    	{
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    	}
		view = (ImageView)findViewById(R.id.pause);
    	if (view != null)
		{
	        view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
    	TextView textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null)
		{
	    	textView.setTextColor(toolbarTint);
		}
    	textView = (TextView)findViewById(R.id.status_text);
    	if (textView != null)
		{
	    	textView.setTextColor(toolbarTint);
		}
    	textView = (TextView)findViewById(R.id.time_total);
    	if (textView != null)
		{
	    	textView.setTextColor(toolbarTint);
		}
		textView = (TextView)findViewById(R.id.track_text);
    	if (textView != null)
		{
	    	textView.setTextColor(toolbarTint);
		}
		textView = (TextView)findViewById(R.id.date_text);
    	if (textView != null)
		{
	    	textView.setTextColor(toolbarTint);
		}
    }
	
    /**
     * This is called when the contents of an Intent have changed.
     * @param newIntent - The object containing the new Intent's data.
     */
	@Override
	public void onNewIntent(Intent newIntent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
		// The playlist is replaced only if the manager has one, and a missing TRACK_INDEX (-1)
		// leaves the shown track as it is.
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist newPlaylist = Podcast31238_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

    /**
     * This is called when the Activity resumes after a pause.
     */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * This is called when the Activity partially loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate so the same episode is shown after recreation, for example on
		// rotation.
		state.putInt("Track", trackIndex);
	}

	/**
	 * This is called when the Activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Initializes the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the episode menu, keeps references to the four items whose visibility changes
		// at runtime, and either pins share to the toolbar with its icon or removes it.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Kept so updateCacheMenuItems and updateGotoCurrentItem can toggle visibility later and
		// invalidate only when something changed.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only when the service is on this playlist, the playlist has
		// a current index and that index differs from the one shown. Example: shown 2, playing 5
		// gives visible; shown 5, playing 5 gives hidden.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isTrackInPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentTrackIndex = playlist.getCurrentIndex();
    			gotoCurrentItem.setVisible(isTrackInPlayingList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// Without downloads enabled, a bound cache service and a playlist, all three cache items
		// are hidden.
		if (Podcast31238_Episode.downloadsEnabled && cacheService != null && playlist != null)
		{
			String audioFileName = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// The download and cancel items apply only to streamable tracks that are not
			// fully cached.
			boolean streamEnabled = currentItem != null && currentItem.isDownloadable() && !cacheService.isAvailable(audioFileName);
			if (downloadItem != null)
			{
				// Download shows when the track is not fully cached and isDownloadable allows it,
				// meaning its status is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel
				// shows while QUEUED or DOWNLOADING; delete only once the file is fully cached.
				downloadItem.setVisible(streamEnabled && isDownloadable(audioFileName));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(streamEnabled && isQueuedOrDownloading(audioFileName));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.isAvailable(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This is called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = null;
        // Each handled case returns true to consume the selection; anything else goes to the base
        // class.
        switch (item.getItemId()) {
        // Handle item selection
        case R.id.goto_current_track:
        	// message always gets a string id before the toast: a null playlist gives
        	// error_no_playlist, a current index of -1 gives no_current_track, and any other index
        	// jumps to that track and returns without a toast.
        	int message = 0;
        	if (playlist != null)
        	{
    			int currentTrackIndex = playlist.getCurrentIndex();
    			if (currentTrackIndex != -1)
    			{
                    showTrack(currentTrackIndex);
                    return true;
    			}
    			else
    			{
    				message = R.string.no_current_track;
    			}
        	}
        	else
        	{
        		message = R.string.error_no_playlist;
        	}
        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return true;
        // Rewind acts only when the service plays this playlist. The stored progress reset is for
        // the playlist's current item, the one the service plays; the seek bar and label are
        // zeroed only when that item is the track on screen.
        case R.id.rewind:
        {
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null)
                {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null)
                	{
                		cacheService.setProgress(currentItem.uri, 0);
                	}
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
			return true;
        }
        case R.id.stop:
        {
        	if (isPlaylistActive())
        	{
                // Stop is sent as a STOP action intent to AudioService rather than a direct call,
                // so it works the same whether or not the binding is live.
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
        	}
			return true;
        }
        case R.id.delete:
        {
	      	// With a bound cache service the delete is direct; otherwise a DELETE intent starts
	      	// the cache service with the file URI in FROM_URI.
	      	if (cacheService != null)
	        {
	        	cacheService.deleteCache(getCurrentFile());
	        }
	        else
	        {
	          	// Create an intent to delete the file.
	      		intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
	
	      		startService(intent);
	        }
			return true;
        }
        case R.id.download:
        {
	      	if (cacheService != null)
	        {
	      		// The false argument matches the AUTOPLAY false extra in the intent path below:
	      		// download without starting playback.
	      		cacheService.download(getCurrentFile(), false);
	        }
	        else
	        {
	          	// Create an intent to download the file.
	      		intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
	      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
	
	      		startService(intent);
	        }
			return true;
        }
        case R.id.cancel_download:
        {
	      	if (cacheService != null)
	        {
	        	// Cancel is only possible through a bound service; there is no intent path, so
	        	// nothing happens while unbound.
	        	cacheService.cancelDownload(getCurrentFile());
	        }
			return true;
        }
        // Builds "title (artist, album, date) uri", dropping empty parts and any date DateParser
        // cannot read. Example: title "Ep", artist "Ann", empty album, no date gives "Ep (Ann) "
        // followed by the URI, which is then placed into the listening_to string.
        case R.id.share:
        {
        	String shareText = "";
        	String shareTitle = getTitle().toString();
			
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					String title = currentItem.title;
					String author = currentItem.artist;
					String album = currentItem.album;
					String pubDate = currentItem.date;

					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasAuthor || hasAlbum || hasDate)
					{
						String qualifiedTitle = title + " (";
						if (hasAuthor)
						{
							qualifiedTitle = qualifiedTitle + author;
							if (hasAlbum)
							{
								qualifiedTitle = qualifiedTitle + ", " + album;
							}
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									qualifiedTitle = qualifiedTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							qualifiedTitle = qualifiedTitle + album;
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									qualifiedTitle = qualifiedTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							if (date != null)
							{
								qualifiedTitle = qualifiedTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title = qualifiedTitle + ")";
					}
					// A space always separates the title from the URI, whether or not the
					// parenthesised part was added.
					title = title + " ";
					shareText = title + currentItem.uri;
				}
				// With a playlist present, shareTitle becomes shareText, which stays empty if no
				// item is at trackIndex; only with no playlist at all does the activity title
				// remain.
				shareTitle = shareText;
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
			startActivity(shareIntent);
			return true;
        }
        case R.id.preferences:
        {
            intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
        
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
        	return;
        }
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isDownloadable() && !cacheService.isAvailable(getCurrentFile()))
			{
				if (Podcast31238_Episode.downloadsEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheState cacheStatus = getCacheStatus(getCurrentFile());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused, for example in NONE or CANCELLED state.
				boolean showStream = cacheService != null && (cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED);
				if (showStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no audio service, isPlayingCurrentTrack is false, so the condition
				// short-circuits before touching audioService and Play is always added.
				if (audioService == null)
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only once the seek bar has moved past 0; delete only when the cache
			// holds the whole file.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isAvailable(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
    }

	/**
	 * Adds the item only if no item with that id is already in the menu, so an id never appears
	 * twice; every item uses group 0 and order 0, so items keep insertion order.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem foundItem = menu.findItem(itemId);
		if (foundItem == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent = null;
		switch (item.getItemId()) {
	          // 15 plays in the user's default mode, 14 forces streaming regardless of the
	          // preference.
	          case 15:
	            {
	            	playWithMode(playerMode);
	            	getActivityTitleForAnalytics();
	            	return true;
	            }
	          case 14:
	            {
	            	playWithMode(PlayMode.STREAM);
	            	getActivityTitleForAnalytics();
	            	return true;
	            }
	          // Pause only goes through when the service is on this exact track, checked again
	          // inside pausePlayback.
	          case 16:
	            {
	            	if (isPlayingCurrentTrack())
	            	{
	              		pausePlayback();
	            	}
	            	return true;
	            }
	          // Same rewind as the options menu item: service to 0, stored progress of the playing
	          // item to 0, UI zeroed only if the shown track is the one playing.
	          case 18:
	            {
	              	if (isPlaylistActive())
	              	{
	                    audioService.seekTo(0);
	                    if (cacheService != null && playlist != null)
	                    {
	                    	AudioItem currentItem = playlist.getCurrentItem();
	                    	if (currentItem != null)
	                    	{
	                    		cacheService.setProgress(currentItem.uri, 0);
	                    	}
	                    }
	                    if (getSeekBar() != null && isPlayingCurrentTrack())
	                    {
		                    seekBar.setProgress(0);
		                    setCurrentTime("0:00");
	                    }
	                }
	            	return true;
	            }
	          case 17:
	          	{
	              	if (isPlaylistActive())
	              	{
	                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                    startService(intent);
	              	}
	            	return true;
	          	}
	          // Download and play: a PendingIntent that opens this track is built with a fresh
	          // request code from IdGenerator so it is a distinct PendingIntent, then handed to
	          // the cache service directly or through the DOWNLOAD intent with AUTOPLAY true, to
	          // be fired when the download completes.
	          case 11:
		        {
		      	  if (playlist != null)
		      	  {
		      		  AudioItem currentItem = playlist.getItem(trackIndex);
		      		  if (currentItem != null)
		      		  {
		      			int requestCode = IdGenerator.nextId();
				      	PendingIntent playIntent = Podcast31238.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
				      	if (cacheService != null)
				        {
				        	cacheService.startDownload(getCurrentFile(), false, true, playIntent);
				        }
				        else
				        {
				          	// Create an intent to download the file.
				      		intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
				      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
				      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playIntent);
				      		startService(intent);
				        }
				      	getActivityTitleForAnalytics();
		      		  }
		      	  }
					return true;
		        }

	          // Plain download without autoplay, direct when bound or through the DOWNLOAD intent
	          // otherwise.
	          case 12:
		        {
			      	if (cacheService != null)
			        {
			      		cacheService.download(getCurrentFile(), false);
			        }
			        else
			        {
			          	// Create an intent to download the file.
			      		intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
			      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
			      		startService(intent);
			        }
					return true;
		        }

	          case 13:
		        {
			      	if (cacheService != null)
			        {
			        	cacheService.cancelDownload(getCurrentFile());
			        }
					return true;
		        }

	          case 19:
		        {
			      	if (cacheService != null)
			        {
			        	cacheService.deleteCache(getCurrentFile());
			        }
			        else
			        {
			          	// Create an intent to delete the file.
			      		intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			      		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
			
			      		startService(intent);
			        }
					return true;
		        }
	            
	          default:
	            return super.onContextItemSelected(item);
          }
    }
    
	/**
	 * Runs only for a valid trackIndex. The service first gets this playlist and player type 2,
	 * the value broadcasts are checked against. A local file plays at once; a downloadable
	 * non-live item plays from cache if fully cached, streams in STREAM mode, and otherwise
	 * downloads with autoplay. Live streams and non-local, non-downloadable items fall through
	 * without starting playback, and a downloadable item with no bound cache service only shows a
	 * toast.
	 */
	private void playWithMode(PlayMode playerMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			  if (audioService != null)
			  {
				  	audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	        		audioService.setActive(true);
			  }
			  AudioItem currentItem = playlist.getItem(trackIndex);
			  if (currentItem != null)
			  {
				  // If the current item is a local file, just play it.
					if (currentItem.isLocalFile())
					{
	              	  Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
	              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
	              	  
		              	// Read how far we have played already.
		              	int seekPosition = getSeekProgress();
		              	intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
	              	  
		              	// Write the last play back position to the metadata.
		              	if (cacheService != null)
		              	{
		              		cacheService.setProgress(currentItem.uri, seekPosition);
		              	}
	              	  
		              	showCacheStatus(CacheState.PLAYING);
	              	  startPlaybackService(intent);
					}
					// If the track is not yet in the cache and is streamable, then stream it.
					else if (!currentItem.isLiveStream() && currentItem.isDownloadable())
					{
						if (cacheService != null)
						{
							// Check if the file is fully cached.
							if (cacheService.isAvailable(currentItem.uri))
							{
				              	  Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
				              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
				              	  
				              	  // Read how far we have played already.
				              	  int seekPosition = getSeekProgress();
				              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
				              	  
				              	  // Write the last play back position to the metadata.
				              	  cacheService.setProgress(currentItem.uri, seekPosition);
				              	  
				              	// Call AudioService to play the cached file.
				              	CacheState status = CacheState.PLAYING;
				              	// If the service already streams this file the label says
				              	// STREAMING even though the cached copy is requested; otherwise
				              	// PLAYING.
				              	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
				              	{
				              		if (audioService.isStreaming())
				              		{
				              			status = CacheState.STREAMING;
				              		}
				              	}
				              	showCacheStatus(status);
				              	startPlaybackService(intent);
				              	return;
							}
							if (playerMode == PlayMode.STREAM)
			        		{
			              	  Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			              	  
			              	  // Read how far we have played already.
			              	  int seekPosition = getSeekProgress();
			              	  intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
			              	  
			              	// Write the last play back position to the metadata.
			              	cacheService.setProgress(currentItem.uri, seekPosition);
			              	  
			              	// Call AudioService to stream the file to us.
			              	CacheState status = CacheState.STREAMING;
			              	// Mirror case: if the service already plays this file locally, the
			              	// label stays PLAYING instead of STREAMING.
			              	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
			              	{
			              		if (audioService.isLocalPlayback())
			              		{
			              			status = CacheState.PLAYING;
			              		}
			              	}
			              	  showCacheStatus(status);
			              	  startPlaybackService(intent);
			              	  return;
			        		}
							// When the cache reports the file queued, downloading, downloaded or
							// playing, this returns without starting anything.
							if (isDownloadable(currentItem.uri))
							{
								String audioFileName = currentItem.uri;
				        		if (audioFileName != null && audioFileName.length() > 0)
								{
					        		boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
					        		if (isExternalStorageAvailable)
					        		{
					              	  // Write the last play back position to the metadata.
					              	  	cacheService.setProgress(currentItem.uri, getSeekProgress());
				              	  	
					          			// download with true requests playback once the file is
					          			// cached; a false return means the download could not
					          			// start and only a toast is shown.
					          			if (!cacheService.download(audioFileName, true))
					          			{
						                  	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					          			}
					          			return;
					        		}
					              	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
		            	  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	/**
	 * Set up the play/pause/progress/playlist view.
	 */
	private void setupSeekBar() {
		// Looked up again on each call because onStop clears the field. Needs a bound audio
		// service; otherwise nothing is set up. When the service has this track prepared the bar
		// shows its live position and duration, else the progress saved in the cache. Finally the
		// buttons are set from whether the service is playing this track.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Make sure we have a track.
			boolean hasTrack = false;
			// hasTrack means the service holds this same playlist and its track index equals the
			// one shown; a different episode of the same podcast does not count.
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				hasTrack = true;
			}
			if (audioService.isPrepared() && hasTrack)
			{
				// Max and progress are both milliseconds from the service. Example: a 30-minute
				// episode at 90 s gives max 1,800,000 and progress 90,000, shown as
				// formatMillis(90000).
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				if (currentPos > 0)
				{
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatMillis(currentPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int pos = audioService.getDuration();
				setTotalTime(pos > 0 ? TimeFormatter.formatMillis(pos) : "0:00");
				if (audioService.isPlaying())
				{
					// Post a Runnable to move the seek bar and timer along.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Show where we left off.
				AudioItem currentItem = null;
				if (playlist != null)
				{
					currentItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && currentItem != null)
				{
                  	  // Read how far we have played already.
              	  int seekPosition = cacheService.getProgress(currentItem.uri);
              	  if (seekPosition > 0)
              	  {
                      seekBar.setProgress(seekPosition);
                      setCurrentTime(TimeFormatter.formatMillis(seekPosition));
              	  }
              	  else
              	  {
                      seekBar.setProgress(0);
                      setCurrentTime("0:00");
              	  }
				}
				else
				{
                    seekBar.setProgress(0);
				}
			}
			
			// Seek the player when the user drags the seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// fromUser filters out setProgress calls from the updater and broadcasts, so
				// programmatic updates never loop back into seekTo. The service is only seeked
				// when it is on this track, but the new position is always stored in the cache so
				// a later play resumes there.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null)
					{
						boolean hasTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
						{
							hasTrack = true;
						}

						if (hasTrack)
						{
							audioService.seekTo(progress);
						}

		            	  setCurrentTime(TimeFormatter.formatMillis(progress));
		            	  
		            	  if (cacheService != null)
		            	  {
		                  	  cacheService.setProgress(getCurrentFile(), progress);
		            	  }

					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				public void onStopTrackingTouch(SeekBar seekBar) {}
			
			});
			
			boolean isPlaying = audioService.isPlaying();
			isPlaying = isPlaying && hasTrack;
			updateControls(isPlaying);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; any other state shows its own label text.
	 */
	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * False while unbound. Otherwise true for any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so NONE, CANCELLED and ERROR allow a new download.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheState status = cacheService.getStatus(fileName);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

    /**
     * This is called when the play button is clicked.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
        	playWithMode(playerMode);
        	getActivityTitleForAnalytics();
        }
    }
    
    /**
     * This is called when the pause button is clicked.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
      		pausePlayback();
        }
    }

    /**
     * Single instances, reused by updateControls to swap the click target of the whole button area
     * between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Does nothing when there is no playlist or no item at newTrackIndex, leaving trackIndex
     * unchanged. trackIndex is set first because the status, progress and menu helpers called at
     * the end all read the current file through it.
     */
    private void showTrack(int newTrackIndex) {
    	if (playlist != null)
    {
      AudioItem currentItem = playlist.getItem(newTrackIndex);
      if (currentItem != null)
      {
          trackIndex = newTrackIndex;
          String itemTitle = currentItem.title;
          String itemDescription = currentItem.description;
          String itemArtist = "";
          String itemPlayStart = "";
          // A parseable date is shown relative to now with minute resolution and abbreviated
          // words; an unparseable one is shown as its raw string.
          if (currentItem.date != null && currentItem.date.length() > 0)
          {
        	  Date startDate = DateParser.parse(currentItem.date);
        	  
        	  Date currentDate = new Date();
        	  if (startDate != null)
        	  {
        		  itemPlayStart = DateUtils.getRelativeTimeSpanString(startDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	  }
        	  else
        	  {
        		  itemPlayStart = currentItem.date;
        	  }
          }
          TextView textView = (TextView) findViewById(R.id.title_text);
          if (textView != null)
          {
        	  textView.setText(itemTitle);
          }
		  String trackNumberDisplay = null;
		  textView = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null)
			{
				// Display is one-based: index 0 in a playlist of 10 shows x_of_y with 1 and 10.
				trackNumberDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (textView != null)
				{
					textView.setText(trackNumberDisplay);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
			textView = (TextView)findViewById(R.id.date_text);
			if (itemPlayStart != null && itemPlayStart.length() > 0)
			{
				if (textView != null)
				{
					textView.setText(itemPlayStart);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if (textView != null)
			{
		        textView.setVisibility(View.GONE);
			}
          
          textView = (TextView) findViewById(R.id.description_text);
          if (textView != null)
          {
        	  textView.setText(itemDescription != null ? itemDescription : getString(R.string.no_description));
          }
          
          TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
          View artistLine = findViewById(R.id.artist_line);
          TextView artistText = (TextView) findViewById(R.id.artist_text);
          // itemArtist is set to an empty string above, so this takes the branch that hides the
          // artist heading, line and text.
          boolean showArtist = itemArtist.length() > 0;
          if (showArtist)
          {
        	  if (artistHeading != null)
        	  {
        		  artistHeading.setVisibility(View.VISIBLE);
        	  }
        	  if (artistLine != null)
        	  {
        		  artistLine.setVisibility(View.VISIBLE);
        	  }
        	  if (artistText != null)
        	  {
        		  artistText.setText(itemArtist);
        		  artistText.setVisibility(View.VISIBLE);
        	  }
          }
          else
          {
        	  if (artistHeading != null)
        	  {
        		  artistHeading.setVisibility(View.GONE);
        	  }
        	  if (artistLine != null)
        	  {
        		  artistLine.setVisibility(View.GONE);
        	  }
        	  if (artistText != null)
        	  {
        		  artistText.setVisibility(View.GONE);
        	  }
          }
          
          String audioFileName = currentItem.uri;
          updateStatus(audioFileName);
          // The download bar stays only while the file is DOWNLOADING; FileDownloaderReceiver
          // keeps it updated from progress broadcasts.
          if (getCacheStatus(audioFileName) != CacheState.DOWNLOADING)
          {
			  hideDownloadProgress();
          }
          // Saved progress is restored before the max is set. Item duration is in seconds, so the
          // bar max is scaled to milliseconds: 1800 s gives 1,800,000.
          restoreProgress(audioFileName);
          if (currentItem.duration > 0)
          {
        	  String duration = TimeFormatter.formatSeconds(currentItem.duration);
        	  setTotalTime(duration);
        	  if (getSeekBar() != null)
        	  {
        		  seekBar.setMax(currentItem.duration * 1000);
        	  }
          }
          // Refreshes the go-to item, the cache menu items and the play state from the service for
          // the new track.
          updateGotoCurrentItem();
          updateCacheMenuItems();
          syncPlaybackState();
          getActivityTitleForAnalytics();
          StringBuilder analyticsTitle = new StringBuilder();
          analyticsTitle
          .append("Podcast (")
          .append(ResourceLookup.getName(this, podcastId))
          .append(")");
      }
    }
    }
    
    /**
     * Starts the audio service with the given intent, binding to it if not yet connected.
     */
  private void startPlaybackService(Intent intent) {
		// startService keeps the service running apart from any binding. The first play binds with
		// the same intent, and onServiceConnected then sets up the seek bar; once connected,
		// setupSeekBar is called directly.
		startService(intent);
		if (!audioConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();	
		}
	}
      
    /**
     * An empty or null name never matches, so the "" that getCurrentFile returns for a missing
     * item cannot match a broadcast with an empty file extra.
     */
    private boolean isCurrentFile(String fileName)
    {
    	boolean isCurrentFile = fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    	return isCurrentFile;
    }
    
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	private void startBlink() {
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	/**
	 * Forces the time label visible after stopping, since the timer may have stopped it in its
	 * hidden phase. Needs timeCurrent to have been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public void onBackPressed() {
    	finish();
    	super.onBackPressed();
    }
    
	@Override
	protected boolean isParentReachable() {
		// Asks the static checker whether the parent activity can be reached, passing the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Toggles the current time display on and off while paused.
	private BlinkTimer blinkTimer  = new BlinkTimer(new Runnable() {
    	public void run()
    	{
    		if (timeCurrent != null)
    		{
    			timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    			blinkVisible = !blinkVisible;
    		}
    	}
    });
    
    // This Runnable updates the seek bar and timer, etc.
   private Runnable progressUpdater = new Runnable() {
    	// Updates the bar only when the service is on this track, but keeps rescheduling every
    	// 1000 ms while the service plays anything. It stops on pause or stop, and onStop clearing
    	// seekBar makes the next tick exit without reposting.
    	public void run() {
    		if (seekBar != null && audioService != null)
    		{
    			if (audioService.isPlaying() || audioService.isPaused())
    			{
    	    		boolean hasTrack = false;
    				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
    				{
    					hasTrack = true;
    				}
    				if (hasTrack)
    				{
    					  int currentPosition = audioService.getPosition();
    					  if (currentPosition > 0)
    					  {
    							seekBar.setProgress(currentPosition);
    							setCurrentTime(TimeFormatter.formatMillis(currentPosition));
    					  }
    					  else
    					  {
    							seekBar.setProgress(0);
    							setCurrentTime("0:00");
    					  }
    				}
    				if (audioService.isPlaying())
    				{
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
 			}
    	}
    };
    
    /**
     * Receives state, position, track and error broadcasts from the audio service
     * and refreshes the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    	/**
    	 * STATE_CHANGED counts as ours only for player type 2 when the playlist's current index
    	 * equals trackIndex and the broadcast item matches that playlist item; any other state
    	 * change resets the seek bar, shows the play button and stops blinking. POSITION_CHANGED
    	 * moves the bar and stores progress for our file, TRACK_CHANGED follows the service to a
    	 * new track in our playlist, and ERROR shows the error status while bound.
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
    		{
    			String newStateString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
    			int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                
                // Make sure this notice is about our track.
        		if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
        		{
        			// valueOf needs the extra to be an exact PlaybackState constant name.
        			showPlaybackState(PlaybackState.valueOf(newStateString));
					if (PlaybackState.valueOf(newStateString) == PlaybackState.Playing)
					{
						updateGotoCurrentItem();
        			}
    			}
    			else
    			{
    				resetSeekBar();
    				updateControls(false);
    				stopBlink();
    			}
    		}
    		else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
    		{
    			String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");

    			// Make sure this is about our track.
        		if (isCurrentFile(file))
    			{
					int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
		        	
				    if (cacheService != null)
				    {
				  	  cacheService.setProgress(file, seekPosition);
				    }
        		}
        	}
    		else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
    		{
				int newTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
    		}
    		else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
    		{
    			// If the audio service is connected, show the error status.
    			if (audioService != null)
    			{
    				showCacheStatus(CacheState.ERROR);
    			}
    		}

    	}

    }
    
    /**
     * Handles progress, cancel and error broadcasts from the file downloader, each only when its
     * FROM_URI equals the shown episode's file, and refreshes the cache menu items after each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	  	  String action = intent.getAction();

		  if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
				  long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
				  // With a known total the label shows "x of y" and the bar is scaled through
				  // toProgressUnits so byte counts fit its int range; an unknown total (0) only
				  // shows the downloaded amount.
				  if (totalBytes > 0)
				  {
					  showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					  int progress = TimeFormatter.toProgressUnits(progressBytes);
					  int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
					  if (downloadProgress != null)
					  {
						  downloadProgress.setMax(total);
						  downloadProgress.setProgress(progress);
						  // The bar stays visible while progress is below total and hides once the
						  // download reaches its end.
						  downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
					  }
				  }
				  else
				  {
					  showStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				  }
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  showCacheStatus(CacheState.CANCELLED);
				  hideDownloadProgress();
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
				  if (errorMessage != null && errorMessage.length() > 0)
				  {
					  showStatusText(context.getString(R.string.error_message, errorMessage));
				  }
				  else
				  {
					  showCacheStatus(CacheState.ERROR);
				  }
				  hideDownloadProgress();
		    	  updateCacheMenuItems();
			  }
		  }
	
		}
    	
    }
        
	/**
	 * Looks the bar up lazily; hiding is safe before any progress broadcast has arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
    /**
     * Receiver for status change messages from the audio cache service.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles cache service broadcasts, each filtered to the shown file except LOADED, which
		 * refreshes the menu when either cache file selected in onStart or the connection callback
		 * has been loaded.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
	  	  String action = intent.getAction();

		  if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
		  {
			  String cacheFileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
			  if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast31238_cache.dat")))
			  {
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  hideDownloadProgress();
		    	  updateCacheMenuItems();
				  showCacheStatus(CacheState.DOWNLOADED);
				  
				  // Record where we stopped playing.
				  if (cacheService != null && playlist != null)
				  {
					// -1 means not playing this track. If the service is on this track, its live
					// position is stored together with DOWNLOADED; otherwise only the status
					// changes and the saved progress stays.
					int targetPosition = -1;
					if (isPlayingCurrentTrack())
					{
						targetPosition = audioService.getPosition();
					}
					// Unless the audio service plays this track, targetPosition stays -1. In that case
					// only the status changes and the previously saved position is kept.
					if (targetPosition != -1)
					{
						cacheService.setProgressAndStatus(fromUriString, targetPosition, CacheState.DOWNLOADED);
					}
					else
					{
						cacheService.setStatus(fromUriString, CacheItem.CacheState.DOWNLOADED);
					}
				  }
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
		    	  showStatusText(context.getString(R.string.status_deleted));
				  if (handler != null)
				  {
					  // After 4500 ms the status text switches from "deleted" back to the live
					  // state: PLAYING or PAUSED from the service, otherwise the cache status. If
					  // both services are gone by then, only the menu refresh runs, which hides
					  // the cache items.
					  handler.postDelayed(new Runnable() {

						public void run() {
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									showCacheStatus(CacheState.PLAYING);
								}
								else if (audioService.isPaused())
								{
									showCacheStatus(CacheState.PAUSED);
								}
								else if (cacheService != null)
								{
		    						CacheState status = cacheService.getStatus(getCurrentFile());
		    						showCacheStatus(status);
		    					}
							}
							else if (cacheService != null)
							{
								CacheState status = cacheService.getStatus(getCurrentFile());
								showCacheStatus(status);
							}
							updateCacheMenuItems();
						}
					  }, 4500);
				  }
			      Toast.makeText(Podcast31238_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  showCacheStatus(CacheState.CANCELLED);
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
		  {
			  String fromUriString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
			  if (fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(getCurrentFile()))
			  {
				  String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
				  if (errorMessage != null && errorMessage.length() > 0)
				  {
					  showStatusText(context.getString(R.string.error_message, errorMessage));
				  }
				  else
				  {
					  showCacheStatus(CacheState.ERROR);
				  }
		    	  updateCacheMenuItems();
			  }
		  }
		  else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		  {
			  String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
			  if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
			  {
				  String newStatusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
				  if (newStatusString != null)
				  {
					  // valueOf needs an exact CacheState constant name from the STATUS extra.
					  CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(newStatusString);
					  showCacheStatus(newStatus);
			    	  updateCacheMenuItems();
				  }
			  }
		  }
		}
    }
    
	private void showStatusText(String statusString) {
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(statusString);
		}
	}

    /**
     * NONE while the cache service is unbound, so callers comparing against DOWNLOADING see "not
     * downloading".
     */
    private CacheState getCacheStatus(String fileName)
    {
    	if (cacheService != null)
    	{
    		return cacheService.getStatus(fileName);
    	}
    	return CacheItem.CacheState.NONE;
    }

    /**
     * The cache's recorded status wins unless it is NONE or the cache is unbound. Example: asked
     * for PLAYING while the cache says DOWNLOADED gives DOWNLOADED; with the cache saying NONE,
     * PLAYING is returned.
     */
    private CacheState resolveCacheStatus(String fileName, CacheState newStatus) {
    	CacheState status = newStatus;
    	if (cacheService != null)
        {
      	  status = cacheService.getStatus(fileName);
        }
        else
        {
          status = CacheItem.CacheState.NONE;
        }
    	if (status == CacheItem.CacheState.NONE)
    	{
    		status = newStatus;
    	}
		return status;
	}
	
    private SeekBar getSeekBar() {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
	
    /**
     * Seek bar progress in milliseconds, or 0 when there is no seek bar.
     */
    private int getSeekProgress(){
    	int seekPosition = 0;
    	if (getSeekBar() != null)
    	{
    		seekPosition = seekBar.getProgress();
    	}
		return seekPosition;
    }
	
	/**
	 * Changes visibility only where it differs and invalidates the menu once if anything changed.
	 * Invalidation reruns onCreateOptionsMenu and onPrepareOptionsMenu, and the latter also shows
	 * cancel for QUEUED files, while this method shows cancel only for DOWNLOADING.
	 */
	private void updateCacheMenuItems() {
		if (cacheService == null || playlist == null)
		{
			boolean menuInvalidated = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuInvalidated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
	    	{
				cancelDownloadItem.setVisible(false);
	      		menuInvalidated = true;
	    	}
    		if (deleteItem != null && deleteItem.isVisible())
    		{
    			deleteItem.setVisible(false);
    			menuInvalidated = true;
    		}
        	if (menuInvalidated)
        	{
        		supportInvalidateOptionsMenu();
        	}
			return;
		}
		
		String audioFileName = getCurrentFile();
		boolean menuInvalidated = false;
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean streamEnabled = currentItem != null && currentItem.isDownloadable() && !cacheService.isAvailable(audioFileName);
		if (downloadItem != null)
    	{
			boolean downloadVisible = streamEnabled && isDownloadable(audioFileName);
			if (downloadItem.isVisible() != downloadVisible)
			{
				downloadItem.setVisible(downloadVisible);
				menuInvalidated = true;
			}
    	}
    	if (cancelDownloadItem != null)
    	{
    		boolean cancelDownloadVisible = streamEnabled && isDownloading(audioFileName);
    		if (cancelDownloadItem.isVisible() != cancelDownloadVisible)
    		{
	    		cancelDownloadItem.setVisible(cancelDownloadVisible);
	      		menuInvalidated = true;
    		}
    	}
    	if (deleteItem != null)
    	{
    		boolean deleteVisible = currentItem != null && currentItem.isDownloadable() && cacheService.isAvailable(getCurrentFile());
    		if (deleteItem.isVisible() != deleteVisible)
    		{
    			deleteItem.setVisible(deleteVisible);
    			menuInvalidated = true;
    		}
    	}
    	if (menuInvalidated)
    	{
    		supportInvalidateOptionsMenu();
    	}
	}
	
    /**
     * Acts only when the service is on this exact track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so the stored status is already updated when the service's state
     * broadcast arrives.
     */
    private void pausePlayback()
    {
  		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
  		{
  		    	  if (cacheService != null)
  		    	  {
  		    		  cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
  		    	  }

        	  Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        	  startService(intent);
  		}
    }
    
    /**
     * URI of the shown item, or "" when there is no playlist or no item at trackIndex; every
     * receiver filter and cache call keys on this value.
     */
    private String getCurrentFile() {
    	String file = "";
    	if (playlist != null)
    	{
        	AudioItem currentItem = playlist.getItem(trackIndex);
        	if (currentItem != null)
        	{
        		file = currentItem.uri;
        	}
    	}
		return file;
	}
    private boolean isDownloading(String fileName)
    {
    	if (cacheService == null)
    	{
    		return false;
    	}
    	CacheState status = cacheService.getStatus(fileName);
    	return (status == CacheState.DOWNLOADING);

    }

    private boolean isQueuedOrDownloading(String fileName) {
    	if (cacheService == null)
    	{
    		return false;
    	}
    	CacheState status = cacheService.getStatus(fileName);
    	return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
  		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when the service holds this playlist and its track index equals the shown one, whether
	 * it is playing, paused or stopped there.
	 */
	private boolean isPlayingCurrentTrack() {
  		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Uses the playlist's own current index, not the service, so it can be true without any bound
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Update the enabled status of the "Go to current track" menu item
	 */
	private void updateGotoCurrentItem() {
		// Invalidates only when visibility actually changes. Shown when the service plays this
		// playlist, a track is shown and the playlist's current track is a different one.
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean gotoEnabled = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != gotoEnabled)
			{
				gotoCurrentItem.setVisible(gotoEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateStatus(String fileName)
	{
		if (cacheService != null)
		{
			CacheState status = cacheService.getStatus(fileName);
			showCacheStatus(status);
		}
	}

	/**
	 * Leaves the seek bar untouched when no progress above 0 is stored or the cache is unbound.
	 */
	private void restoreProgress(String fileName)
	{
		if (cacheService != null)
		{
	      	  // Read how far we have played already.
			int playPosition = cacheService.getProgress(fileName);
	      	  if (playPosition > 0 && getSeekBar() != null)
	      	  {
	            seekBar.setProgress(playPosition);
	            setCurrentTime(TimeFormatter.formatMillis(playPosition));
	      	  }
		}
	}

	/**
	 * Refresh the controls and status from the audio service's current state.
	 */
	private void syncPlaybackState() {
		// Reads the state from the service and updates buttons and status. Preparing shows
		// "buffering" only for a downloadable item not fully cached; Preparing and any other state
		// return without changing the status label.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			CacheState status;
			if (state == PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				startBlink();
				status = CacheState.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
			}
			else
			{
				if (state == PlaybackState.Preparing)
				{
					stopBlink();
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isAvailable(currentItem.uri)))
						{
							showStatusText(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			showCacheStatus(status);
		}
	}

	/**
	 * Update the controls and status for a playback state reported by the audio service.
	 */
	private void showPlaybackState(PlaybackState state) {
		// Same mapping as syncPlaybackState, but from a broadcast state; the buttons follow the
		// state itself, so Playing shows the pause button and anything else the play button.
		updateControls(state == PlaybackState.Playing);
		CacheState status;
		if (state == PlaybackState.Playing)
		{
			setupSeekBar();
			stopBlink();
			status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
		}
		else if (state == PlaybackState.Paused)
		{
			startBlink();
			status = CacheState.PAUSED;
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlink();
			status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
		}
		else
		{
			if (state == PlaybackState.Preparing)
			{
				stopBlink();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isAvailable(currentItem.uri)))
					{
						showStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		showCacheStatus(status);
	}

	/**
	 * Update the user interface to reflect the playing state.
	 * 
	 * @param playing - Whether the audio player is playing.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (buttonsView == null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null)
		{
		  buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
    	  playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
		  pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Zeroes the bar and the time label, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
        if (seekBar == null)
        {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
	        seekBar.setProgress(0);
        }
	    setCurrentTime("0:00");	
	}

	private void setCurrentTime(String current) {
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(current);
		}
	}
	private void setTotalTime(String total) {
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(total);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
	
	/**
     * This is called when the Activity comes into view.
     */
	@Override
	public void onStart() {
		// Order matters: the playlist and shown track are restored first, then the saved play mode
		// is read, both services are bound, and the receivers are registered. setupSeekBar at the
		// end only does work if the audio service is already connected; otherwise
		// onServiceConnected calls it.
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast31238_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!audioConnected && !audioBindRequested)
		{
	         audioBindRequested = true;
			 // Binds with a START action and player type 2; BIND_AUTO_CREATE creates the service
			 // if it is not running.
			 Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			 intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			 bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); 
		}
	    if (!cacheBound && !cacheBindRequested)
	    {
	      	cacheBindRequested = true;
		  	  Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		  	  // Starting the cache service before binding keeps it alive after onStop unbinds;
		  	  // BIND_IMPORTANT raises its priority while bound.
		  	  startService(intent);
	      	bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
	    }
	    else if (cacheBound)
	    {
	    	if (cacheService != null)
	    	{
	    		// Already bound from before, so the caches are reselected here exactly as the
	    		// connection callback does on a fresh bind.
	    		cacheService.selectCache("audio_cache.dat");
	    		cacheService.requestMerge("Podcast31238_cache.dat");
	    	}
	    }
	    
	    // Each receiver is registered once per onStart/onStop cycle; onStop unregisters it and
	    // sets the field back to null, which allows the next registration.
	    if (audioReceiver == null)
	    {
			// Register for refresh messages from the AudioService.
		    IntentFilter audioReceiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
		    audioReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
		    audioReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
		    audioReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
		    audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null)
		    {
		    	broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
		    }
	    }
	    
	    if (downloadReceiver == null)
	    {
		    IntentFilter downloadReceiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
		    downloadReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
		    downloadReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
		    downloadReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
		    downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloadReceiver = new FileDownloaderReceiver();
		    if (downloadReceiver != null)
		    {
		    	broadcastManager.registerReceiver(downloadReceiver, downloadReceiverFilter);
		    }
	    }
	    
	    if (cacheReceiver == null)
	    {
		    IntentFilter cacheReceiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
		    cacheReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
		    cacheReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
		    cacheReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
		    cacheReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
		    cacheReceiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
		    cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    cacheReceiver = new AudioCacheServiceReceiver();
		    if (cacheReceiver != null)
		    {
		    	broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
		    }
	    }
        
        setupSeekBar();
        
}
  
	/**
	 * This is called when the Activity is no longer visible.
	 */
	@Override
	public void onStop() {
		// The save is requested before unbinding, while cacheService still refers to the bound
		// service.
		super.onStop();
		
		AudioCacheService.requestSave(this, cacheService);
		
        // Unbind from the audio service.
        if (audioConnected) {
            // Clearing the flags lets the next onStart bind again; clearing the service fields
            // makes every helper treat the service as absent.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind from the cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

	  	if (audioReceiver != null)
	  	{
	  		broadcastManager.unregisterReceiver(audioReceiver);
	  		audioReceiver = null;
	  	}
	  	if (downloadReceiver != null)
	  	{
	  		broadcastManager.unregisterReceiver(downloadReceiver);
	  		downloadReceiver = null;
	  	}
	  	if (cacheReceiver != null)
	  	{
	  		broadcastManager.unregisterReceiver(cacheReceiver);
	  		cacheReceiver = null;
	  	}
	    
	    // Clearing the view fields forces fresh lookups after restart, and the cleared seekBar
	    // makes the progress loop stop on its next tick.
	    statusText = null;
	    seekBar = null;
	    
	}
	private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles playlists: an empty service gets ours; an equal one replaces ours so both
        // share the service's instance; a different one is replaced only if the service is not
        // preparing, playing or paused. With no playlist of our own, the service's playlist is
        // adopted only when its player type is 2 and it names this activity class, by full name or
        // by the fragment it contains, and its current track is then shown.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
        	// A binder whose service reference is empty leaves audioConnected false, so nothing
        	// below runs.
        	if (audioService == null)
        	{
        		return;
        	}
        	audioConnected = true;
        	setupSeekBar();
    		// The new audio service may have its own Playlist. Check for that first.
    		if (playlist != null)
    		{
	    	       Playlist newPlaylist = audioService.getPlaylist();
	    	       if (newPlaylist == null || newPlaylist.size() == 0)
	    	       {
	    	    	   audioService.setPlaylist(playlist);
	    	    	   audioService.playerType = 2;
	    	       }
    			else
	    	       {
    			       if (playlist.isSamePlaylist(newPlaylist))
    			       {
    				       playlist = newPlaylist;
    			       }
    			       else
    			       {
    	    	    	   if (newPlaylist.state != PlaybackState.Preparing && newPlaylist.state != PlaybackState.Playing && newPlaylist.state != PlaybackState.Paused)
    	    	    	   {
    		    	    	audioService.setPlaylist(playlist);
    		    	    	audioService.playerType = 2;
    	    	    	   }
    			       }
	    	       }
    		
				// Forces the menu to be recreated. This is necessary in case the screen is rotated.
				supportInvalidateOptionsMenu();
        		
	    	       // If the service is paused on the shown track, the time label blinks at once,
	    	       // as it would after a Paused broadcast.
	    	       if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
	    	       {
	    	    	   AudioItem currentItem = playlist.getCurrentItem();
	    	    	   if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
	    	    	   {
	    			   		startBlink();
	    	    	   }
	    	       }
	    	}
    		else
    		{
    	       Playlist newPlaylist = audioService.getPlaylist();
    	       
    	       // See if the audio service is playing our track.
    		   if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2)
    		   {
	    	       String className = Podcast31238_Episode.this.getClass().getName();
	    	       if (className.equals(newPlaylist.activityClassName) || className.contains(newPlaylist.classNameFragment))
	    	       {
	    	    	   playlist = newPlaylist;
		               showTrack(playlist.getCurrentIndex());
	    	       }
    		   }
    		}
        }

        // Only clears the connection; audioBindRequested stays as it was, so onStart does not bind
        // again on its own.
        public void onServiceDisconnected(ComponentName name) {
             // This is called when the connection with the service has been
             // unexpectedly disconnected -- that is, its process crashed.
             audioConnected = false;
             audioService = null;
         }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache and asks it to merge the podcast's own cache file, then shows
        // the status of the shown file. Saved progress is restored only when the audio service is
        // not on this track, since the live position from setupSeekBar wins in that case.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
        	cacheBound = true;
        	if (cacheService != null)
        	{
        		cacheService.selectCache("audio_cache.dat");
        		cacheService.requestMerge("Podcast31238_cache.dat");
        		
            	if (playlist != null)
            	{
            		AudioItem currentItem = playlist.getItem(trackIndex);
                	if (currentItem != null)
                	{
                	    String audioFileName = currentItem.uri;
        	    		updateStatus(audioFileName);
        	    		boolean restoreProgress = true;
        	    		if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        	    		{
        	    			restoreProgress = false;
        	    		}
        	    		if (restoreProgress)
        	    		{
                    		restoreProgress(audioFileName);
        	    		}
 	            	  }
            		updateCacheMenuItems();
            	  }
        	}
        }

        public void onServiceDisconnected(ComponentName name) {
             // This is called when the connection with the service has been
             // unexpectedly disconnected -- that is, its process crashed.
        	cacheBound = false;
        	cacheService = null;
         }
    };
    
}
