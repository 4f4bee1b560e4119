/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download, delete the cached copy or share the episode. onStart binds an
 * audio playback service and an audio cache service and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Commands go to a
 * service by a direct call when it is bound, or by a startService intent when it is not. Results
 * come back as local broadcasts about playback state, position, track changes, download progress
 * and cache status. The receivers turn these into seek bar, time text, status text, button and
 * menu updates. trackIndex ties everything together: checks compare it with the service's track
 * index, and getCurrentFileUri resolves it to the URI that broadcasts are matched against.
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

/**
 * The episode shown here (trackIndex) is kept apart from the track the audio service is playing.
 * The screen can show one episode of a playlist while another plays, and many checks first ask
 * whether the two are the same.
 */
public class Podcast31233_Episode extends AndromoActivity
{
	// Context menu item ids
	private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
	/**
	 * These ids, together with the play-and-download id above, are what onContextItemSelected
	 * switches on. addMenuItem skips an id that is already in the menu, so each value here must
	 * stay distinct.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	// Internal variables
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance of this activity. isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Each receiver is created and registered in onStart, then unregistered and set to null in
	 * onStop. onStart tests for null to decide whether to register, so a non-null field means the
	 * receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	// Member variables
	int podcastId;
	/**
	 * Set in audioConnection once the bind completes and cleared on disconnect or in onStop. The
	 * bind finishes asynchronously after onStart, so every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. audioBindPending marks a bind request
	 * still in flight, so a second onStart does not call bindService again before the first
	 * connection arrives.
	 */
	private boolean serviceBound;
	private boolean audioBindPending;
	/**
	 * Same pairing as the audio fields. cacheService is set when cacheConnection connects and
	 * cleared on disconnect or in onStop. cacheBindPending guards against a double bind.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * The playlist that trackIndex indexes. It comes from the playlist manager or the new intent.
	 * When the audio service already holds the same playlist, it is replaced by the service's own
	 * instance, so getCurrentIndex then reports the service's position.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded. Outside the constructor and state restore, it changes only in
	 * loadTrack, and only after the index resolves to a real item. onSaveInstanceState stores it
	 * under "Track".
	 */
	private int trackIndex;
	/**
	 * These are found in onCreateOptionsMenu and stay null until the options menu exists.
	 * updateGotoMenu and updateDownloadMenus toggle their visibility and invalidate the menu only
	 * when a value actually changes.
	 */
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean shareEnabled;
	/**
	 * The default play mode. onStart reads it from preferences each time. For a remote item that
	 * is not cached, playTrack uses it to choose between streaming and a download with autoplay.
	 */
	private PlayMode playerType;
	/**
	 * These views are looked up lazily by the setters and then cached. onStop drops statusView so
	 * it is found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgressBar;
	/**
	 * Flipped on each blinker tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Runs the delayed status restore after a cache deletion. It is created with the activity, so
	 * it posts to that thread's looper.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Used as the icon color filter and the text color of the controls. applyColors replaces it
	 * with the toolbar theme color or the swatch contrast color.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Single instances shared by the buttons and buttonsView. showPlayOrPause swaps which one
	 * buttonsView uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * The primary swatch color, painted on the controls and header backgrounds.
	 */
	private int toolbarColor;
	
	// Player interface member variables
	private SeekBar seekBar;

	/**
	 * The defaults mark the podcast id and track as unresolved (-1) and set streaming as the play
	 * mode until onStart reads the preference.
	 */
	public Podcast31233_Episode()
	{
		podcastId = -1;
		trackIndex = -1;
		shareEnabled = false;
		playerType = PlayMode.STREAM;
	}

	/********************
	 ** Event Handlers **
	 ********************/

	@Override
	public void onCreate(Bundle state)
	{
		// Views and listeners are wired here. Service binding and receiver registration wait for
		// onStart so they follow the start/stop cycle instead of the create/destroy cycle.
		super.onCreate(state);

		// Initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title text
		setToolbarTitle(R.string.Podcast31233_activity_title); 

		// Set the music controls layout
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		// The stub is given the episode controls layout before it is inflated. NO_ID makes the
		// inflated root keep its own layout id instead of taking the stub's id. If inflation
		// returns null, the stub is hidden.
		if (v != null)
		{
			v.setLayoutResource(R.layout.episode_controls);
			v.setInflatedId(View.NO_ID);
			if (v.inflate() == null)
				v.setVisibility(View.GONE);
		}

		// Setup the play/pause button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Both buttons and the surrounding buttons view are registered for the same context menu,
		// so a long press on any of them opens the play/download options built in
		// onCreateContextMenu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Lookup row id
		if (podcastId == -1)
			podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31233");

		// Restore the state
		if (state != null)
		{
			// getInt returns 0 when "Track" is missing from the bundle. onSaveInstanceState always
			// writes the key, so the value normally round-trips, -1 included.
			trackIndex = state.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Set current selected track if one was passed in
		if (playlist != null && trackIndex == -1)
		{
			// The TRACK_INDEX extra chooses the episode to open. onStart reads the same extra when
			// trackIndex is still -1 after creation.
			Intent intent = getIntent();
			if (intent != null)
			{
				int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				// Get the current playlist
				playlist = Podcast31233_PlaylistManager.getCurrentPlaylist();
				loadTrack(selectedTrackIndex);
			}
		}

		// Add the ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Setup the volume control buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyColors take the tint from the toolbar theme. onToolbarSwatchReady later
		// calls it again with a concrete contrast color.
		applyColors(-1);
	}
	
	protected @Override boolean isToolbarEnabled()
	{
		return true;
	}
	
	protected @Override void onToolbarSwatchReady(int primary__, int contrast)
	{
		// A primary of -1 leaves the backgrounds untouched, but the contrast color below is still
		// applied.
		if (primary__ != -1)
		{
			toolbarColor = primary__;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
			
			LinearLayout headerlayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerlayout != null)
				headerlayout.setBackgroundColor(toolbarColor);
		}

		applyColors(contrast);
	}
	
	protected @Override boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected @Override void setContentView()
	{
		// Set the window content view and initialize variables
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * The play and pause icons use SRC_IN, so only the icon shape takes the tint, and the same
	 * color goes to the five text views. When the theme attribute resolves to 0, tintColor keeps
	 * its previous value.
	 */
	private void applyColors(int contrast)
	{
		// -1 means the tint is taken from the toolbar theme
		if (contrast == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				tintColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
			tintColor = contrast;

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView tview = (TextView)findViewById(R.id.time_current);
		if (tview != null)
			tview.setTextColor(tintColor);

		tview = (TextView)findViewById(R.id.status_text);
		if (tview != null)
			tview.setTextColor(tintColor);

		tview = (TextView)findViewById(R.id.time_total);
		if (tview != null)
			tview.setTextColor(tintColor);

		tview = (TextView)findViewById(R.id.track_text);
		if (tview != null)
			tview.setTextColor(tintColor);
		
		tview = (TextView)findViewById(R.id.date_text);
		if (tview != null)
			tview.setTextColor(tintColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// trackIndex is stored so onCreate can show the same episode after the activity is
		// recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Link dynamic menu items
		goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		// Kept so visibility can change later from broadcasts without rebuilding the whole menu.
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		// Hide or show the share menu item
		if (shareEnabled)
		{
			MenuItem item = (MenuItem)menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show/hide the goto current track menu item
		if (goToCurrentMenuItem != null)
		{
			// Go-to-current shows only when the service holds this same playlist and the
			// playlist's current index is set and differs from the shown track. For example,
			// current 3 and shown 5 makes it visible; current 5 and shown 5 hides it.
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int idx = playlist.getCurrentIndex();
				if (isSamePlaylist && idx != -1 && idx != trackIndex)
					visible = true;
			}
			goToCurrentMenuItem.setVisible(visible);
		}
		
		// The three cache items are computed only when downloads are enabled, the cache service is
		// bound and a playlist exists. Otherwise all of them are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String downloadPath = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not cached yet.
			boolean enabled = item != null && item.isRemote() && !cacheService.isAvailable(downloadPath);

			// Download hides while the file is queued, downloading, downloaded or playing. Cancel
			// shows only while the file is queued or downloading.
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(enabled && canStartDownload(downloadPath));
			
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(enabled && isQueuedOrDownloading(downloadPath));
			
			// Delete needs a downloadable item whose file the cache reports as available. This is
			// independent of the remote check used for download and cancel.
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentFileUri()));
		}
		else
		{
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
			// errorMsg holds the toast text for the two failure paths. The success path returns
			// before the toast is shown.
			int errorMsg = 0;
			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					loadTrack(index);
					return true;
				}
				else errorMsg = R.string.no_current_track;
			}
			else errorMsg = R.string.error_no_playlist;
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.download:
			// With the cache bound, the download is requested directly. Otherwise a DOWNLOAD
			// intent carries the same URI with autoplay false and starts the cache service, so
			// both paths ask for the same non-playing download.
			if (cacheService != null)
				cacheService.download(getCurrentFileUri(), false);
			else
			{
				Intent download = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(download);
			}
			return true;
			
		case R.id.cancel_download:
			// Cancel goes only through the bound service. When the cache is unbound, nothing is
			// sent.
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFileUri());
			return true;
			
		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFileUri());
			else
			{
				Intent delete = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				delete.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				startService(delete);
			}
			return true;
			
		case R.id.stop:
			// Stop is sent as an intent, and only when the service holds this playlist, even if it
			// is playing a different track of that playlist.
			if (isPlaylistActive())
			{
				Intent stop = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
			
		case R.id.rewind:
			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which is the playing one and not necessarily the shown one. The seek bar resets only
			// when the shown track is the one playing.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem nowPlaying = playlist.getCurrentItem();
					if (nowPlaying != null)
						cacheService.setProgress(nowPlaying.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		case R.id.share:
			// Without a playlist, the activity title is shared. Otherwise the text is "title
			// (artist, album, date) uri" with missing parts left out. For example, title "Ep 1"
			// with only album "A" gives "Ep 1 (A) " followed by the URI. That text is then wrapped
			// by the listening_to string.
			String pageTitle = getTitle().toString();
			String post = "";
			if (playlist != null)
			{
				AudioItem audioItem = (AudioItem)playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0;
					if (hasArtist || hasAlbum || hasPubDate)
					{
						trackTitle += " (";
						if (hasArtist)
						{
							trackTitle += artist;
							if (hasAlbum)
								trackTitle += ", " + album;
							if (hasPubDate)
							{
								// Get the date object
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasAlbum)
						{
							trackTitle += album;
							if (hasPubDate)
							{
								// Get the date object
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasPubDate)
						{
							// Get the date object
							Date date = DateParser.parse(pubDate);
							if (date != null)
								trackTitle += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_ALL);
						}
						trackTitle += ")";
					}
					trackTitle += " ";
					trackTitle += audioItem.uri;
					
					post = trackTitle;
				}
				
				pageTitle = post;
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
			startActivity(share);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		// Every option below depends on both the cache service and the playlist. Without them, the
		// menu holds only the header title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Add the cache menu options
		if (cacheService != null && playlist != null)
		{
			// Remote items that are not cached yet get download, cancel, stream, pause and stop
			// options. Local or already cached items get play, pause and stop instead.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentFileUri()))
			{
				// Add download options if not downloaded
				if (downloadsEnabled && canStartDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, CONTEXT_MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				// Add cancel download option if the file is currently downloading
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				
				// Add stream option if not downloaded, currently downloading or playing
				boolean canStream = false;
				// Stream is offered only when the cache state is none of streaming, downloading,
				// downloaded, playing or paused. States such as QUEUED or NONE still allow it.
				if (cacheService != null)
				{
					CacheItem.CacheState status = cacheService.getStatus(getCurrentFileUri());
					if (status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED)
						canStream = true;
				}
				if (canStream)
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				
				// Add pause playback options if the file is currently playing
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				// Add stop options if the file is currently playing or paused
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// Add play options
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					// Add play options
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					
					// Add pause playback options if the file is currently playing
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// Add stop options if the file is currently playing or paused
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			
			// Add rewind menu item if position > 0
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			
			// Add delete menu item if the file is currently downloaded
			if (cacheService.isAvailable(getCurrentFileUri()))
				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Every item uses group 0 and order 0, so items appear in the order they were added. The
	 * duplicate check keeps an id that two branches both add from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId)
	{
		// If a context menu item with this ID doesn't already exist, add it
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, stringResId);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		// Plays this exact track once the cache delivers it. The intent targets this playlist
		// position and title.
		case CONTEXT_MENU_PLAY_AND_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem nowPlaying = playlist.getItem(trackIndex);
					if (nowPlaying != null)
					{
						// A fresh request id keeps this PendingIntent distinct from earlier ones
						// that match the same intent, so an older pending play request is not
						// replaced. The cache gets it together with autoplay true.
						int requestId = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast31233.createPlayIntent
							(this, playlist, trackIndex, nowPlaying.title, requestId);
						
						if (cacheService != null)
							cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
						else
						{
							Intent download = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
							download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(download);
						}
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;
			
		case CONTEXT_MENU_DOWNLOAD:
			{
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent download = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
					download.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(download);
				}
			}
			return true;
			
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
			
		case CONTEXT_MENU_PLAY:
			// Play uses the preferred mode from preferences. Stream below forces PlayMode.STREAM
			// whatever the preference is.
			playTrack(playerType);
			getActivityTitleForAnalytics();
			return true;
			
		case CONTEXT_MENU_STREAM:
			playTrack(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
			
		case CONTEXT_MENU_PAUSE:
			// Pause is only acted on when the service is on this exact track. pausePlayback
			// repeats the same check.
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
			
		case CONTEXT_MENU_STOP:
			// Stop the service
			if (isPlaylistActive())
			{
				intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP",
					null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
			
		case CONTEXT_MENU_REWIND:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem nowPlaying = playlist.getCurrentItem();
					if (nowPlaying != null)
						cacheService.setProgress(nowPlaying.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		case CONTEXT_MENU_DELETE:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentFileUri());
			else
			{
				Intent delete = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				delete.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				startService(delete);
			}
			return true;

		default:
		}

		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the ad into the same content layout that onCreate used.
		super.onDelayedAdLoad();
		
		// Add the ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31233_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public void onStart()
	{
		// The playlist is fetched here because onCreate runs before any playlist exists. A track
		// restored from state is loaded first; otherwise the intent's TRACK_INDEX is used.
		super.onStart();
		
		// Get the playlist and track index
		if (playlist == null)
			playlist = Podcast31233_PlaylistManager.getCurrentPlaylist();
		// A missing TRACK_INDEX (-1) leaves the screen with no loaded track until the audio
		// service connects and possibly adopts one.
		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrackIndex != -1)
						loadTrack(selectedTrackIndex);
				}
			}
		}

		// Get the default player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service
		if (!serviceBound && !audioBindPending)
		{
			// Marked as pending before bindService so a repeated onStart cannot issue a second
			// bind. onStop clears the flag together with serviceBound.
			audioBindPending = true;
			Intent audioIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The player type value 2 is the same one playTrack sends, onServiceConnected assigns
			// and STATE_CHANGED checks. These must agree, or broadcasts are treated as coming from
			// another player.
			audioIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT asks for the bound service to get raised priority.
			Intent cacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// On a start while already bound, the same cache file selection and merge that
			// cacheConnection does on first connect is repeated.
			if (cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.requestMerge("Podcast31233_cache.dat");
			}
		}
		
		// Create the broadcast receivers
		if (audioReceiver == null)
		{
			// Add the audio service receiver intent listeners
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Every receiver registers with LocalBroadcastManager, so only broadcasts sent inside
			// this app process reach it.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloadReceiver == null)
		{
			// Add the downloader service receiver intent listeners
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			// Add the cache service receiver intent listeners
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Update the sync state
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		// requestSave runs before cacheService is cleared, so it still gets the bound instance.
		// The services and receivers are then released; onStart creates them again.
		super.onStop();
		
		// Save cache settings
		AudioCacheService.requestSave(this, cacheService);
		
		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		// Unbind from the cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		// Destroy the broadcast receivers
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
		
		// Dropping these forces a fresh lookup. refreshSeekBar also looks up the seek bar again on
		// every call.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent startIntent)
	{
		// The existing instance is reused for a new request. setIntent makes later getIntent calls
		// see the new TRACK_INDEX. The manager's playlist replaces the current one only if it is
		// non-null, and a -1 index leaves the shown track unchanged.
		if (startIntent != null)
		{
			setIntent(startIntent);
			Playlist updatedPlaylist = Podcast31233_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null)
				playlist = updatedPlaylist;
			int newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/************************
	 ** AudioServiceReceiver **
	 ************************/
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives playback broadcasts from the audio service while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A STATE_CHANGED broadcast carries the state name, the player type and the current
			// item.
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state
				String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				
				// Reset the seek bar and show play button if a different player type is active
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				// A missing PLAYER_TYPE extra reads as 0, so it counts as another player. The
				// local playerType hides the field of the same name.
				AudioItem nowPlaying = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				// A broadcast about another player type, a missing playlist or item, or a
				// different track resets this screen to 0:00 with the play button and no blinking.
				// For example, the service playing index 2 while index 4 is shown takes this path.
				if (playerType != 2 || playlist == null || nowPlaying == null || playlist.getCurrentIndex() != trackIndex || !nowPlaying.isSameAs(playlist.getCurrentItem()))
				{
					resetProgress();
					showPlayOrPause(false);
					stopBlinking();
					return;
				}
				
				// Show the pause button only while playing
				showPlayOrPause(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
				
				// Show the playing or stopped text
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
				{
					refreshSeekBar();
					stopBlinking();
					// If the cache knows the file, its state (for example STREAMING or DOWNLOADED)
					// is shown. If it reports NONE, PLAYING is shown.
					updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
				}
				else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
				{
					startBlinking();
					updateStatus(CacheItem.CacheState.PAUSED);
				}
				else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopBlinking();
					updateStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
				}
				else
				{
					// PlaybackState.valueOf throws for a null or unknown state name, in each
					// branch of this chain.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}
					// Preparing shows "buffering" only for remote items that are not cached. Any
					// state outside the four handled ones also returns before the go-to menu
					// update.
					return;
				}
				
				// Update the goto menu if playing
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					updateGotoMenu();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Get the file and position
				String fromFile = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				// The position is in milliseconds and reads as 0 when absent. It goes to the seek
				// bar and time text, and is saved in the cache so reopening the episode restores
				// it.
				if (isCurrentFile(fromFile))
				{
					// Update the position
					int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					
					// Save the cache position
					if (cacheService != null)
						cacheService.setProgress(fromFile, position);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
			{
				// Get the new track index
				int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				// The local trackIndex hides the field, hence the qualified name. The screen
				// follows the service to the new track only while the service holds this playlist.
				if (trackIndex != Podcast31233_Episode.this.trackIndex && isPlaylistActive())
					loadTrack(trackIndex);
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action) && audioService != null)
				updateStatus((CacheItem.CacheState.ERROR));
		}
	}

	
	
	
	/**
	 * Handles downloader broadcasts. Each branch ignores events whose FROM_URI is empty or is not
	 * the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Update UI with download progress
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				// getCurrentFileUri returns an empty string when nothing is loaded. The non-empty
				// check on fromPath means such a state never matches.
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					long bytesDownloaded = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
					// With a known total, both the "x of y" text and the bar are shown. With a
					// total of 0, only the downloaded byte count appears as text.
					if (totalBytes > 0)
					{
						String s1 = TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(s1);
						
						// The bar counts in the units returned by toProgressUnits. It hides once the
						// done value reaches the total. When the total comes out as 0 the bar is
						// hidden too, since 0 < 0 is false.
						int mbsDone = TimeFormatter.toProgressUnits(bytesDownloaded);
						int mbsTotal = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(mbsTotal);
							downloadProgressBar.setProgress(mbsDone);
							// For example, 3 units done of 10 shows the bar; 10 of 10 hides it.
							downloadProgressBar.setVisibility(mbsDone < mbsTotal ?
								android.view.View.VISIBLE : android.view.View.GONE);
						}
					}
					else
					{
						String s1 = TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
						setStatusText(s1);
					}
					updateDownloadMenus();
				}
			}
			
			// Update UI with download cancellation
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					// A cancelled download clears the bar and shows the CANCELLED label. The menus
					// are refreshed so Download can appear again.
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenus();
				}
			}
			
			// Update UI with download error
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					// A non-empty message is shown through the error_message format string.
					// Otherwise the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String errorFormat = context.getString(R.string.error_message, errorMessage);
						setStatusText(errorFormat);
					}
					else
					{
						updateStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenus();
				}
			}
		}
	}
	
	/**
	 * Returns false without the cache service. States such as NONE, CANCELLED, ERROR, PAUSED or
	 * STOPPED allow a new download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block it.
	 */
	private boolean canStartDownload(String fromPath)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fromPath);
		return !(status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING);
	}
	
	private boolean isQueuedOrDownloading(String fromPath)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fromPath);
				return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	private void updateCacheStatus(String fromPath)
	{
		// Does nothing while the cache is unbound, so the status text keeps its last value.
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(fromPath);
			updateStatus(status);
		}
	}
	
	private void updateStatus(CacheItem.CacheState status)
	{
		// STOPPED and READY clear the text. Every other state shows its own label, which means a
		// null status would throw at getLabel.
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusView.setText("");
			else statusView.setText(status.getLabel(this));
		}
	}
	
	private void setStatusText(String text)
	{
		// Writes free text over the state label. Used for progress, buffering, deletion and error
		// messages.
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
	}
	
	/**
	 * Shared by track changes, cancellation, errors and completion. The bar is looked up lazily
	 * like the other views.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(android.view.View.GONE);
	}
	
	// Update the download and delete menu status
	private void updateDownloadMenus()
	{
		// Applies the same rules as onPrepareOptionsMenu, with one difference: cancel here shows
		// only while DOWNLOADING, not while QUEUED. The menu is invalidated only when some item's
		// visibility actually changed, so frequent progress broadcasts do not rebuild it every
		// time.
		boolean updateMenus = false;
		if (cacheService != null && playlist != null)
		{
			String downloadPath = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean enabled = item != null && item.isRemote() && !cacheService.isAvailable(downloadPath);
			if (downloadMenuItem != null)
			{
				boolean visible = enabled && canStartDownload(downloadPath);
				if (downloadMenuItem.isVisible() != visible)
				{
					downloadMenuItem.setVisible(visible);
					updateMenus = true;
				}
			}
			if (cancelDownloadMenuItem != null)
			{
				// Uses isDownloading rather than isQueuedOrDownloading, so a queued file hides
				// cancel here.
				boolean visible = enabled && isDownloading(downloadPath);
				if (cancelDownloadMenuItem.isVisible() != visible)
				{
					cancelDownloadMenuItem.setVisible(visible);
					updateMenus = true;
				}
			}
			if (deleteMenuItem != null)
			{
				boolean visible = item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentFileUri());
				if (deleteMenuItem.isVisible() != visible)
				{
					deleteMenuItem.setVisible(visible);
					updateMenus = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				updateMenus = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				updateMenus = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				updateMenus = true;
			}
		}
		if (updateMenus)
			supportInvalidateOptionsMenu();
	}
	
	private boolean isDownloading(String downloadPath)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(downloadPath);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/*****************************
	 ** AudioCacheServiceReceiver **
	 *****************************/

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles cache broadcasts. Apart from LOADED, each branch acts only when the URI
			// matches the shown file.
			String action = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
			{
				String brokenFileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				// LOADED is matched by cache file name: either the shared audio cache file or this
				// podcast's own cache file selected and merged on connect.
				if (brokenFileName != null && (brokenFileName.equals("audio_cache.dat") || brokenFileName.equals("Podcast31233_cache.dat")))
					updateDownloadMenus();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// DOWNLOADING only refreshes the menus, so Download hides and Cancel shows.
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
					updateDownloadMenus();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar hides, the
					// menus swap to Delete, and the status shows DOWNLOADED.
					hideDownloadProgress();
					updateDownloadMenus();
					updateStatus(CacheItem.CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null)
					{
						// A position of -1 means the audio service is not on this track. In that case
						// only the status is stored, not a position.
						int position = -1;
						if (isPlayingCurrentTrack())
							position = audioService.getPosition();
						if (position != -1)
							cacheService.setProgressAndStatus(fromPath, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					// The deletion notice stays for 4500 ms. The status is then restored from the
					// audio service's playing or paused state, or otherwise from the cache state,
					// and the menus are refreshed.
					setStatusText(context.getString(R.string.status_deleted));
					
					// Wait then restore
					if (handler != null)
					{
						// The runnable checks both services for null because it may run after
						// onStop has cleared them.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatus((CacheItem.CacheState.PLAYING));
									else if (audioService.isPaused())
										updateStatus((CacheItem.CacheState.PAUSED));
									else
									{
										if (cacheService != null)
											updateStatus(cacheService.getStatus(getCurrentFileUri()));
									}
								}
								else if (cacheService != null)
									updateStatus(cacheService.getStatus(getCurrentFileUri()));
								updateDownloadMenus();
							}
						}, 4500);
					}

					// The toast is shown at once, alongside the temporary status text.
					Toast.makeText(Podcast31233_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					updateStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenus();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String errorFormat = context.getString(R.string.error_message, errorMessage);
						setStatusText(errorFormat);
					}
					else
					{
						updateStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenus();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the path in the FILE extra rather than FROM_URI.
				String fromPath = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (statusName != null)
					{
						// CacheState.valueOf throws if the name is not a CacheState constant. A
						// null name is skipped by the check above.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						updateStatus(status);
						updateDownloadMenus();
					}
				}
			}
		}
	}

	/**************************
	 ** Play and Pause click handlers **
	 **************************/

	final class PlayClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Shared by the play button and buttonsView. It plays in the preferred mode.
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Shared by the pause button and buttonsView while playback shows the pause button.
			pausePlayback();
		}
	}
	
	/**********************
	 ** Private Routines **
	 **********************/
	
	private void loadTrack(int index)
	{
		// An index with no item leaves both trackIndex and the displayed episode unchanged. That
		// covers a missing playlist and indexes such as -1.
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String pubDate = "";
		// The date is shown relative to now at minute resolution, with abbreviated units and
		// month. If parsing fails, the raw date string is shown instead.
		if (item.date != null && item.date.length() > 0)
		{
			Date pub = DateParser.parse(item.date);
			Date now = new Date();
			pubDate = pub != null ? DateUtils.getRelativeTimeSpanString(pub.getTime(),
				now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
		}
		
		TextView displayTextView = (TextView)findViewById(R.id.title_text);
		if (displayTextView != null)
			displayTextView.setText(title);
		
		displayTextView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			int trackCount = playlist.size();
			// The label is 1-based. For example, trackIndex 0 in a 12-item playlist passes 1 and
			// 12 to the x_of_y string.
			String trackLabel = getString(R.string.x_of_y, trackIndex + 1, trackCount);
			if (displayTextView != null)
			{
				displayTextView.setText(trackLabel);
				displayTextView.setVisibility(android.view.View.VISIBLE);
			}
		}
		else if (displayTextView != null)
			displayTextView.setVisibility(android.view.View.GONE);
		
		displayTextView = (TextView)findViewById(R.id.date_text);
		// An empty date string hides the date view rather than showing an empty line.
		if (pubDate != null && pubDate.length() > 0)
		{
			if (displayTextView != null)
			{
				displayTextView.setText(pubDate);
				displayTextView.setVisibility(android.view.View.VISIBLE);
			}
		}
		else if (displayTextView != null)
			displayTextView.setVisibility(android.view.View.GONE);

		// A null description shows the no_description string.
		displayTextView = (TextView)findViewById(R.id.description_text);
		if (displayTextView != null)
			displayTextView.setText(description == null ? getString(R.string.no_description) : description);
		
		// Artist
		displayTextView = (TextView)findViewById(R.id.artist_heading);
		android.view.View separatorView = (android.view.View)findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		boolean hasArtist = "".length() > 0;
		if (hasArtist)
		{
			if (displayTextView != null)
				displayTextView.setVisibility(android.view.View.VISIBLE);
			if (separatorView != null)
				separatorView.setVisibility(android.view.View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText("");
				artistTextView.setVisibility(android.view.View.VISIBLE);
			}
		}
		else
		{
			if (displayTextView != null)
				displayTextView.setVisibility(android.view.View.GONE);
			if (separatorView != null)
			separatorView.setVisibility(android.view.View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(android.view.View.GONE);
		}
		
		// The cache status is shown first. The progress bar stays only while this file is
		// downloading, so switching tracks hides another file's bar.
		updateCacheStatus(item.uri);
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// Restore progress if a cache item exists
		restoreProgress(item.uri);
		
		// Setup the total time
		int secs = item.duration;
		// duration is in seconds, while the seek bar counts milliseconds. For example, 125 s sets
		// max 125000 and the total text from formatSeconds. Zero or a negative value keeps the
		// previous total and max.
		if (secs > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(secs));
			
			// Update total time in the seekbar
			if (getSeekBar() != null)
				seekBar.setMax(secs * 1000);
		}

		// Update the goto menu
		updateGotoMenu();
		
		// Update the download progress, status and menus
		updateDownloadMenus();
		
		// Sync the player
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		String analyticsName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
	}
	
	/**
	 * Only a positive saved position moves the bar. Zero or less, or an unbound cache, leaves the
	 * bar as it was.
	 */
	private void restoreProgress(String fromPath)
	{
		if (cacheService != null)
		{
			int cacheProgress = cacheService.getProgress(fromPath);
			if (cacheProgress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(cacheProgress);
					setCurrentTimeText(TimeFormatter.formatMillis(cacheProgress));
				}
			}
		}
	}
	
	/**
	 * 0 when the seek bar is missing. playTrack sends this value as the start position, so
	 * dragging while stopped chooses where playback starts.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		return position;
	}
	
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}
	
	/**
	 * Compares the playlist's current index. isPlayingCurrentTrack compares the service's
	 * currentTrackIndex instead.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Empty string when there is no playlist or no item at trackIndex. This is the key used to
	 * match broadcasts and cache entries.
	 */
	private String getCurrentFileUri()
	{
		String result = "";
		if (playlist != null)
		{
			AudioItem item = (AudioItem)playlist.getItem(trackIndex);
			if (item != null)
				result = item.uri;
		}
		return result;
	}
	
	private void updateGotoMenu()
	{
		if (goToCurrentMenuItem != null)
		{
			boolean isVisible = goToCurrentMenuItem.isVisible();
			boolean shouldBeVisible = false;
			// Shown only when the service is bound, a track is loaded, the service holds this
			// playlist and the playlist's current index is not the shown track.
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
				shouldBeVisible = true;
			if (isVisible != shouldBeVisible)
			{
				goToCurrentMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * NONE when the cache service is unbound, so loadTrack then hides the download bar.
	 */
	private CacheItem.CacheState getCacheStatus(String fromPath)
	{
		if (cacheService != null)
			return cacheService.getStatus(fromPath);
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * For example, a cache state of DOWNLOADED returns DOWNLOADED, while an unbound cache or NONE
	 * returns defaultState.
	 */
	private CacheItem.CacheState resolveCacheState(String fromPath, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(fromPath);
		if (state == CacheItem.CacheState.NONE)
			state = defaultState;
		return state;
	}

	private void syncPlaybackState()
	{
		// Uses the same mapping as the STATE_CHANGED branch, but reads the state from the service
		// directly, with no player-type or track check. Does nothing while the service is unbound.
		if (audioService != null)
		{
			// The buttons follow the service's playing flag even when it plays another track.
			showPlayOrPause(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopBlinking();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				updateStatus(cacheState);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				updateStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
				updateStatus(cacheState);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				// During Preparing, "buffering" appears only for remote items that the cache does
				// not hold.
				stopBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote())
						{
							if (cacheService == null || !cacheService.isAvailable(item.uri))
								setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Also used when a broadcast belongs to another track, so the shown episode never displays
	 * someone else's position.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingCurrentTrack()
	{
		// True only when the service holds this playlist and is on the shown index.
		// isPlaylistActive drops the index check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar once after onStop clears it. Callers use it as a null guard.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void refreshSeekBar()
	{
		// Always looks the view up again. Without a bound service, nothing else happens.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
			int newPosition = 0;
			// When the service is prepared on the shown track, position and duration come from it
			// in milliseconds. For example, 65000 ms shows formatMillis(65000). Otherwise the
			// saved cache position is shown, or 0.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				String position = "";
				newPosition = audioService.getPosition();
				if (newPosition > 0)
				{
					seekBar.setProgress(newPosition);
					position = TimeFormatter.formatMillis(newPosition);
				}
				else
				{
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTimeText(position);

				int duration = audioService.getDuration();
				String totalTime = "";
				if (duration > 0)
				{
					totalTime = TimeFormatter.formatMillis(duration);
				}
				else
					totalTime = "0:00";
				setTotalTimeText(totalTime);
				
				// Starts the once-a-second loop. progressUpdater reposts itself while playback
				// continues.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// For a track the service is not playing, the saved progress stands in for the
				// live position.
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if (cacheService != null && item != null)
				{
					int cachePosition = cacheService.getProgress(item.uri);
					String position = "";
					if (cachePosition > 0)
					{
						seekBar.setProgress(cachePosition);
						position = TimeFormatter.formatMillis(cachePosition);
					}
					else
					{
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTimeText(position);
				}
				else seekBar.setProgress(0);
			}

			// Add listener for seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only if it is on this track, but the
					// time text and saved progress always update, so a drag while stopped sets the
					// next start point.
					if (fromUser && audioService != null)
					{
						boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
						if (isActivePlaylist && isCurrentTrack)
							audioService.seekTo(progress);
						String position = TimeFormatter.formatMillis(progress);
						setCurrentTimeText(position);
						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			// The pause button shows only when the service is playing the shown track.
			boolean shouldShowPause = audioService.isPlaying() && isCurrentTrack;
			showPlayOrPause(shouldShowPause);
		}
	}

	/**
	 * Updates the bar each second while playing. While paused it updates once and stops reposting,
	 * and it stops when the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Get the seek bar and update position
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
				if (isActivePlaylist && isCurrentTrack)
				{
					int position = audioService.getPosition();
					String positionText = "";
					if (position > 0)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.formatMillis(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
				}
				// It reposts only while playing, so a pause ends the loop after one last update.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Exactly one of the play and pause buttons is visible. buttonsView's click follows whichever
	 * is shown.
	 */
	private void showPlayOrPause(boolean showPause)
	{
		// Get the button to toggle
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(showPause? pauseClickListener : playClickListener);
		
		// Toggle the visibility of the buttons
		if (playButton != null)
			playButton.setVisibility(showPause ? android.view.View.GONE : android.view.View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? android.view.View.VISIBLE : android.view.View.GONE);
	}
	
	private void playTrack(PlayMode playerType)
	{
		// An invalid trackIndex, including -1, leaves playback untouched.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Set the current playlist
		if (audioService != null)
		{
			// Claims the bound service for this playlist and player type before any PLAY intent,
			// so the TRACK_INDEX sent below refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Local files play directly. Live streams do nothing. Remote items play from the cache if
		// available, stream in STREAM mode, or otherwise start a download with autoplay.
		if (item.isLocalFile())
		{
			Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
				null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			
			// Set the seek position
			int seekPosition = getSeekPosition();
			// The start position comes from the seek bar and is also saved in the cache, so the
			// two agree.
			playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);
			
			updateStatus(CacheItem.CacheState.PLAYING);
			
			// Start the service
			startAndBindService(playIntent);
		}
		else if (item.isLiveStream())
		{
			// Nothing to play for this item type
		}
		else if (item.isRemote())
		{
			if (cacheService != null)
			{
				if (cacheService.isAvailable(item.uri))
				{
					// This item is already in the cache, so play it
					Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
					
					// Set the seek position
					int seekPosition = getSeekPosition();
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(item.uri, seekPosition);
					
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					// A cached file shows STREAMING only if the service is already streaming this
					// same file. Otherwise it shows PLAYING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						state = CacheItem.CacheState.STREAMING;
					
					updateStatus(state);
					
					// Start the service
					startAndBindService(playIntent);
					return;
				}
				else if (playerType == PlayMode.STREAM)
				{
					// Start playing for streaming
					Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
					
					// Set the seek position
					int seekPosition = getSeekPosition();
					playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(item.uri, seekPosition);
					
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					// In STREAM mode the status is STREAMING unless the service is already on this
					// file with local playback.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
						state = CacheItem.CacheState.PLAYING;
					else
						state = CacheItem.CacheState.STREAMING;
					
					updateStatus(state);
					
					// Start the service
					startAndBindService(playIntent);
				}
				else if (canStartDownload(item.uri))
				{
					// Check that we have a download path
					String fromPath = item.uri;
					// An empty URI stops here without a toast.
					if (fromPath == null || fromPath.length() <= 0)
						return;
					
					// Make sure external storage is available
					if (StorageUtils.isExternalStorageAvailable())
					{
						// Download and play using the cache
						cacheService.setProgress(item.uri, getSeekPosition());
						// download(..., true) requests autoplay. A false return is reported as a
						// failure to start.
						if (!cacheService.download(fromPath, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}

			}
			else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pauses only when the service is on this exact track, so the buttons cannot pause another
	 * episode.
	 */
	private void pausePlayback()
	{
		// Pause the audio
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex)
		{
			// The cache records PAUSED before the PAUSE intent is sent.
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			
			Intent pauseIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE",
				null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	private void startAndBindService(Intent intent)
	{
		// Starts the service with the command. If not yet bound, it also binds so
		// onServiceConnected syncs the screen; if already bound, the seek bar refreshes right
		// away.
		startService(intent);
		if (!serviceBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshSeekBar();
	}
	
	private void stopBlinking()
	{
		// Does nothing until the time view has been looked up. Leaves the time visible after
		// stopping the blink.
		if (blinker == null || currentTimeView == null)
			return;
		
		blinker.stop();
		currentTimeView.setVisibility(android.view.View.VISIBLE);
	}

	private void startBlinking()
	{
		// Blinking shows that playback is paused. stopBlinking restores the time view.
		if (blinker != null)
			blinker.start();
	}

	/******************************
	 ** Music Player Controller **
	 ******************************/
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			// Each tick flips the visibility. The tick interval is set inside BlinkTimer.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(android.view.View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Connect to audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is reached through the reference held by its binder. A null reference
			// returns before serviceBound is set.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;
			
			// Sync up the player with the current playlist
			refreshSeekBar();

			// With a playlist: an empty service takes this playlist; a different playlist is
			// replaced only when idle; the same playlist is adopted as the service's instance, so
			// this screen reads the service's current index.
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (!playlist.isSamePlaylist(currentPlaylist))
				{
					// Only take over the service when the other playlist is idle
					AudioService.PlaybackState state = currentPlaylist.state;
					// Idle means not preparing, playing or paused. For example, a stopped playlist
					// is replaced, while a paused one keeps the service.
					if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
					playlist = currentPlaylist;
				
				// Update the menu and blink the time if currently paused
				supportInvalidateOptionsMenu();
				// If the service is paused on the shown track, the time starts blinking at once
				// instead of waiting for the next broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			}
			else
			{
				// Reset the player to the current playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// Without a playlist, the service's playlist is adopted only if it is non-empty,
				// uses player type 2 and names this activity class or contains its class name
				// fragment. The service's current track is then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Make sure this track is from the current class
					String className = getClass().getName();
					if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.classNameFragment))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			// onServiceDisconnected is called when the connection to the service is lost, not on
			// unbindService. The pending flag is left as it is.
			serviceBound = false;
			audioService = null;
		}
	};
	
	// Connect to audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheBound is set even when the reference is null. The shared cache file is
			// selected, this podcast's cache file is merged, and the shown item's status is
			// displayed.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.requestMerge("Podcast31233_cache.dat");
				// Sync up the player with the current playlist
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean dontRestore = false;
						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex)
								dontRestore = true;
						}
						// Saved progress is restored only when the audio service is not on this
						// track. Otherwise the live position from refreshSeekBar stays in place.
						if (!dontRestore)
							restoreProgress(item.uri);
					}
					
					// Update the download progress, status and menus
					updateDownloadMenus();
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
}
