/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, seek, download,
 * cancel or delete it. The activity binds to AudioService for playback and to AudioCacheService
 * for cached files and saved positions. It also listens for local broadcasts from those services
 * and from the file downloader, so buttons, seek bar, status text and menu items stay in step.
 * When a service is not bound, commands go out as intents through startService instead. showTrack
 * is the central refresh: it fills the episode views, then pulls cache status, saved progress and
 * live playback state; onStart binds and registers receivers, and onStop undoes both.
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

public class Podcast31239_Episode extends AndromoActivity
{
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;
	/**
	 * Index of the displayed item in playlist, with -1 meaning none yet. It is saved under "Track"
	 * and compared with the service's currentTrackIndex to tell whether the displayed item is the
	 * one playing.
	 */
	private int trackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Never set to true in this class, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	private static boolean downloadEnabled;
	/**
	 * Looked up once in onCreate while still -1, then used by showTrack to build a page name.
	 */
	int pageId = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private boolean blinkOn;
	/**
	 * Preferred mode used by the play button and context item 15. It is overwritten from
	 * PodcastPreferences in every onStart, so STREAM only holds until then.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Posts the delayed status reset after a cached file is deleted; created with the activity on
	 * the main thread, so its runnables touch views on that thread.
	 */
	private final Handler handler = new Handler();

	private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi.";
	private android.content.ServiceConnection audioServiceConnection;
	private AudioService audioService;
	/**
	 * audioServiceBound turns true only in onServiceConnected. audioBindRequested is set as soon
	 * as bindService is called, so onStart does not bind again while a connection is pending.
	 * onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private android.content.ServiceConnection cacheServiceConnection;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the AudioCacheService connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private int swatchColorValue;
	/**
	 * Tint for the play and pause icons and the time, status, track and date text; applyColors
	 * replaces it when a theme or swatch color is available.
	 */
	private int textColor = 0xdfffffff; // default text color

	private View buttonsView;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31239_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 11 to 19 are the ones added in onCreateContextMenu through addMenuItem; any other id
		// is handed to the superclass.
		boolean processed = false;
		Intent intent;

		switch (item.getItemId())
		{
			case 11:
				// download audio file and autoplay once the download completes 
				if (playlist != null)
				{
					// Download-and-play builds a PendingIntent that starts playback of the
					// displayed track, so the cache service can launch it once the download
					// succeeds.
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) 
					{
						// A new request code for each download keeps this PendingIntent from
						// matching an earlier one with the same intent data, which Android would
						// otherwise reuse.
						int requestCode = IdGenerator.nextId();
						PendingIntent intentOnSuccess = Podcast31239.createPlayPendingIntent(
							this, 
							playlist, 
							trackIndex, 
							currentItem.title, 
							requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, true, intentOnSuccess);
						}
						else
						{
							// Cache service not bound yet: the same request goes out as a DOWNLOAD
							// intent carrying the URI, the autoplay flag and the success
							// PendingIntent as extras.
							final String DOWNLOAD_ACTION = PREFIX + "AudioCache.action.DOWNLOAD";
							intent = new Intent(
								DOWNLOAD_ACTION,
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							intent.putExtra(PREFIX + "extra.FROM_URI", getCurrentUri());
							intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
							intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", intentOnSuccess);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				processed = true;
				break;
			case 12:
				// download audio file without autoplay once the download completes 
				if (audioCacheService != null)
				{
					// download(uri, false) queues the file without autoplay; the unbound path
					// sends the matching DOWNLOAD intent with AUTOPLAY false.
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					final String DOWNLOAD_ACTION = PREFIX + "AudioCache.action.DOWNLOAD";
					intent = new Intent(
						DOWNLOAD_ACTION,
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
					intent.putExtra(PREFIX + "extra.FROM_URI", getCurrentUri());
					intent.putExtra(PREFIX + "extra.AUTOPLAY", false);
					startService(intent);
				}
				processed = true;
				break;
			case 13:
				// cancel download
				if (audioCacheService != null)
				{
					// Cancelling needs the bound service; when unbound nothing is sent, yet the
					// item is still reported as handled.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				processed = true;
				break;
			case 14:
				// stream without using the cache
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case 15:
				// play with the preferred play mode
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case 16:
				// pause
				if (isPlayingCurrentTrack())
				{
					// Applies only when the service plays this playlist at the displayed track;
					// pausePlayback checks the same condition again.
					pausePlayback();
				}
				processed = true;
				break;
			case 17:
				// stop
				if (isPlaylistPlaying())
				{
					// Sent whenever the service holds this playlist, even if it is on another
					// track than the one displayed.
					final String STOP_ACTION = PREFIX + "audio.action.STOP";
					intent = new Intent(
						STOP_ACTION,
						null, 
						getApplicationContext(), 
						AudioService.class);
					startService(intent);
				}
				processed = true;
				break;
			case 18:
				// rewind
				if (isPlaylistPlaying())
				{
					// Rewinds whatever track the service is on and resets the stored progress of
					// the playlist's current item to 0. The seek bar is cleared only if the
					// displayed track is the one playing, so another displayed episode keeps its
					// own position.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) 
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				processed = true;
				break;
			case 19:
				// delete
				if (audioCacheService != null)
				{
					// Delete works bound or unbound, the same way as download.
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					final String DELETE_ACTION = PREFIX + "AudioCache.action.DELETE";
					intent = new Intent(
						DELETE_ACTION,
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
					intent.putExtra(PREFIX + "extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				processed = true;
				break;
			default:
				processed = super.onContextItemSelected(item);
				break;
		}
		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts stay inside this process; this manager registers and unregisters the
		// three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31239_activity_title);

		// create audio service binding
		audioServiceConnection = new android.content.ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder binder)
			{
				// The service hands out its instance through ServiceBinder's reference. get() can
				// return null, in which case the connection is ignored and audioServiceBound stays
				// false.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				if (audioService != null)
				{
					audioServiceBound = true;

					setupSeekBar();

					// check if playlist is the one the service already holds
					if (playlist != null)
					{
						Playlist tmpPlaylist = audioService.getPlaylist();
						// An empty service gets this playlist and player type 2. An identical
						// playlist is replaced by the service's copy so current index and state
						// are shared. A different playlist replaces the service's only when that
						// one is not preparing, playing or paused, so other playback is left
						// running.
						if (tmpPlaylist == null || tmpPlaylist.size() == 0)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						else
						{
							if (playlist.isSamePlaylist(tmpPlaylist))
							{
								// same playlist, replace with service's copy
								playlist = tmpPlaylist;
							}
							else
							{
								if ((tmpPlaylist.state != PlaybackState.Preparing)
									&& (tmpPlaylist.state != PlaybackState.Playing)
									&& (tmpPlaylist.state != PlaybackState.Paused))
								{
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							}
						}
						// Visibility of the go-to-current-track item depends on the playlist just
						// chosen, so the options menu is rebuilt.
						supportInvalidateOptionsMenu();

						if (audioService != null)
						{
							// When the service is paused on the displayed track, stopBlink starts
							// the blink timer, as the Paused broadcast does.
							if (playlist.getCurrentIndex() == trackIndex)
							{
								if (audioService.state == PlaybackState.Paused)
								{
									AudioItem currentAudioServiceItem = playlist.getCurrentItem();
									if (currentAudioServiceItem != null)
									{
										if (currentAudioServiceItem.isSameAs(audioService.getCurrentItem()))
										{
											stopBlink();
										}
									}
								}
							}
						}
					}
					else
					{
						// load existing playlist from audio service
						Playlist tmpPlaylist = audioService.getPlaylist();
						// The service's playlist is adopted only when it was set by player type 2
						// and its recorded activity class name equals this class's name or
						// contains the stored fragment; the track it is on is then shown.
						if ((tmpPlaylist != null) && (tmpPlaylist.size() > 0))
						{
							if (audioService.getPlayerType() == 2)
							{
								String classNameLiteral = Podcast31239_Episode.this.getClass().getName();
								if ((classNameLiteral.equals(tmpPlaylist.activityClassName))
									|| (classNameLiteral.contains(tmpPlaylist.classNameFragment)))
								{
									playlist = tmpPlaylist;
									showTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				// Called when the service's process goes away without an unbind; onStop performs
				// the same reset when it unbinds.
				audioServiceBound = false;
				audioService = null;
			}
		};


		// The same name is used again in onStart and accepted by the LOADED branch of
		// AudioCacheServiceReceiver, alongside audio_cache.dat.
		final String CACHE_FILENAME = "Podcast31239_cache.dat";

		// create audio cache service binding
		cacheServiceConnection = new android.content.ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder binder)
			{
				// cacheBound is set even when get() returns null, unlike the audio connection, so
				// onStop still unbinds in that case.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				if (audioCacheService != null)
				{
					// selectCache and requestMerge run on every new connection, with the same two
					// file names that onStart uses.
					audioCacheService.selectCache("audio_cache.dat");
					audioCacheService.requestMerge(CACHE_FILENAME);
					if (playlist != null) 
					{
						// With a track shown, the status line gets the cache state. The seek bar
						// gets the saved position only when the service is not already on this
						// playlist at this track; in that case the live position from setupSeekBar
						// stands.
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) 
						{
							updateCacheStatus(item.uri);
							if ((audioService != null) &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex))
							{
								// playback active with this track
							}
							else
							{
								restoreCacheProgress(item.uri);
							}
						}
						updateMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				audioCacheService = null;
			}
		};

		// inflate the episode controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for episode_controls, and setInflatedId(NO_ID) lets the inflated
		// layout keep its own id. The play, pause and seek views looked up below live in that
		// layout.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up here and again in setPlayPauseButtons. Registering them for a
		// context menu makes a long press open the menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		if (pageId == -1)
		{
			pageId = ResourceLookup.getId(this, PREFIX + "Podcast31239");
		}

		// Only the index is restored here. playlist is still unset in a new instance, so onStart
		// shows the track once it fetches the playlist from the manager.
		if (savedInstanceState != null)
		{
			// activity is being restored, get track
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			// get track number from intent
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31239_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// AdView
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// buttons appearance
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries depend on a bound cache service and a playlist; without both, only the header
		// title is set.
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex); 
				// First branch: there is nothing to download (no item, a non-remote item, or a
				// file already in the cache), so only playback entries are offered.
				if ((item == null) || !item.isRemote() || audioCacheService.isAvailable(getCurrentUri())) 
				{
					// no item, not remote audio OR available in cache
					if (audioService == null)
					{
						if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
					else
					{
						// Play is offered unless this track is playing now, pause only while it
						// plays, and stop while it plays or is paused.
						if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if ((isPlayingCurrentTrack()) 
							&& (audioService.isPlaying()))
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if ((isPlayingCurrentTrack()) 
							&& ((audioService.isPlaying()) || 
								(audioService.isPaused())))
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				else 
				{
					// available for download and/or streaming playback
					if (downloadEnabled && canDownload(getCurrentUri())) 
					{
						// Download entries need the static downloadEnabled flag and a cache status
						// that canDownload accepts; cancel appears while the file is queued or
						// downloading.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) 
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					CacheState state = audioCacheService.getStatus(uri);
					// Stream is offered only when the cache reports none of streaming,
					// downloading, downloaded, playing or paused for this URI.
					boolean ready = (state != CacheState.STREAMING) &&
									(state != CacheState.DOWNLOADING) &&
									(state != CacheState.DOWNLOADED) &&
									(state != CacheState.PLAYING) &&
									(state != CacheState.PAUSED);
					if (ready)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if ((isPlayingCurrentTrack()) 
						&& (audioService.isPlaying()))
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if ((isPlayingCurrentTrack()) 
						&& ((audioService.isPlaying()) || 
							(audioService.isPaused())))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
	
				// Rewind appears when the seek bar is past 0, and delete appears when the cache
				// holds the file.
				if ((seekBar != null) 
					&& (seekBar.getProgress() > 0)) 
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isAvailable(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds the item only if its id is not yet in the menu, so branches that offer the same play or
	 * stop entry cannot add it twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int resourceId) {
		if (menu.findItem(menuItemId) == null)
		{
			menu.add(0, menuItemId, 0, resourceId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The four items are kept in fields so updateMenuItems, updateGotoItem and
		// onPrepareOptionsMenu can toggle them later; they stay null until the menu is first
		// created.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		boolean hasShareMenuItem = shareEnabled; 

		if (hasShareMenuItem)
		{
			// always show the share item as an action
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// AdView
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Repeats the ad load from onCreate when the superclass signals a delayed load.
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// activity was in memory, update data from intent
		if (intent != null)
		{
			// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
			// see the new TRACK_INDEX.
			setIntent(intent);

			Playlist tmpPlaylist = Podcast31239_PlaylistManager.getCurrentPlaylist();
			if (tmpPlaylist != null)
			{
				// The current playlist is kept when the manager has none.
				playlist = tmpPlaylist;
			}

			// get track number from intent
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 is the getIntExtra default for a missing extra, and the displayed track is then
			// left unchanged.
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		// Only preferences and share set intent; it is started once, after the switch.
		Intent intent = null;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.download:
				// download audio file without autoplay once the download completes (the context menu offers autoplay)
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					final String DOWNLOAD_ACTION = PREFIX + "AudioCache.action.DOWNLOAD";
					Intent downloadIntent = new Intent(
						DOWNLOAD_ACTION,
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
					downloadIntent.putExtra(PREFIX + "extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra(PREFIX + "extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				processed = true;
				break;
			case R.id.cancel_download:
				// cancel download
				if (audioCacheService != null)
				{
					// As in the context menu, cancel does nothing unless the cache service is
					// bound.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				processed = true;
				break;
			case R.id.delete:
				// delete file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					final String DELETE_ACTION = PREFIX  + "AudioCache.action.DELETE";
					Intent deleteIntent = new Intent(
						DELETE_ACTION,
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
					deleteIntent.putExtra(PREFIX + "extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				processed = true;
				break;
			case R.id.goto_current_track:
				// display currently playing track
				if (playlist != null)
				{
					// After onServiceConnected this is the service's copy when the playlists
					// match. -1 means no track is current, and a toast says so.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();						
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			case R.id.preferences:
				// adjust app settings
				intent = new Intent(this, PodcastPreferences.class);
				processed = true;
				break;
			case R.id.rewind:
				// rewind
				if (isPlaylistPlaying())
				{
					// Same rewind as context item 18.
					audioService.seekTo(0);
					if (audioCacheService != null) 
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) 
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				processed = true;
				break;
			case R.id.share:
				// default title
				String shareText = getTitle().toString();
				// create formatted string with title, artist, album and date released
				if (playlist != null)
				{
					// With a playlist the title fallback is dropped, so the shared text is empty
					// if no item sits at trackIndex.
					shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if ((currentItem != null))
					{
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						// Builds "title (artist, album, date) uri". Artist "A", album "B" and a
						// parsable date give "T (A, B, date) U", a date alone gives "T (date) U",
						// and none of the three gives "T U". A date that DateParser cannot read is
						// left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date resultdate = DateParser.parse(date);
									if (resultdate != null) {
										title += ", "
												+ DateUtils
														.formatDateTime(
																Podcast31239_Episode.this,
																resultdate
																		.getTime(),
																DateUtils.FORMAT_ABBREV_ALL
																		| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else
							{
								if (hasAlbum) 
								{
									title += album;
									if (hasDate) 
									{
										Date resultdate = DateParser.parse(date);
										if (resultdate != null) {
											title += ", "
													+ DateUtils
															.formatDateTime(
																	Podcast31239_Episode.this,
																	resultdate
																			.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL
																			| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							// The date-only case is handled after the other branches so it gets no
							// leading comma.
							if (hasDate && !hasArtist && !hasAlbum)
							{ 
								Date resultdate = DateParser.parse(date);
								if (resultdate != null) {
									title += DateUtils.formatDateTime(
											Podcast31239_Episode.this,
											resultdate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += currentItem.uri;
						shareText = title;
					}
				}

				// The text is wrapped in the listening_to string and sent as a plain-text share
				// intent, which is started after the switch.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
								getString(R.string.listening_to, shareText));
				processed = true;
				break;
			case R.id.stop:
				// stop
				if (isPlaylistPlaying())
				{
					startService(new Intent(PREFIX + "audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				processed = true;
				break;
			default:
				processed = super.onOptionsItemSelected(item);
				break;
		}

		// Items from the default branch leave intent null, so nothing extra is started for them.
		if (intent != null) 
		{
			if (processed) 
			{
				startActivity(intent);
			}
		}

		return processed;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// show go to currently playing track menu item
		if (goToCurrentTrackItem != null)
		{
			// The go-to item shows when the service holds this playlist, that playlist has a
			// current track, and that track is not the one displayed.
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// goto is enabled if the playlist is active, a current track is set, & active track is not displayed
				goToCurrentTrackItem.setVisible((playlistPlaying) && (currentTrack != -1) && (currentTrack != trackIndex));
			}
			else
			{
				// hide goto current track if active playlist is not set
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) 
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex); 
			// True for a remote item that is not yet in the cache. The visibility of the download
			// and cancel items depends on it.
			boolean cachedOrDownloadable = 
					(item != null) &&
					(item.isRemote()) &&
					(!audioCacheService.isAvailable(uri));
			if (downloadItem != null)
			{
				// Download shows for an uncached remote item unless it is queued, downloading,
				// downloaded or playing; cancel shows for such an item while it is queued or
				// downloading.
				downloadItem.setVisible(cachedOrDownloadable && 
						canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(cachedOrDownloadable && 
						isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
			}
		}
		else
		{
			// Without the download flag, a bound cache service and a playlist, all three file
			// items are hidden.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the track index is saved; the playlist is fetched again from
		// Podcast31239_PlaylistManager in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		Intent intent;
		super.onStart();

		// get playlist from PlaylistManager
		if (playlist == null)
		{
			// Fetched only when none is held, so a playlist adopted from the service is kept
			// across a stop and start.
			playlist = Podcast31239_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// activity is starting, get track
			if (trackIndex != -1)
			{
				// A restored or previously shown index takes priority over the intent's
				// TRACK_INDEX.
				showTrack(trackIndex);
			}
			else
			{
				// get track number from intent
				intent = getIntent();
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
		
		// get preferred play mode from preferences (app-level setting)
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// create audioService binding
		if ((audioServiceBound == false) && (audioBindRequested == false))
		{
			// The request is marked before bindService, so a second onStart does not bind twice
			// while the first connection is pending.
			audioBindRequested = true;
			intent = new Intent(PREFIX + "audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value this class also writes to AudioService.playerType and
			// requires in state broadcasts before applying them.
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// create audioCacheService binding
		if ((cacheBound == false) && (cacheBindRequested == false))
		{
			cacheBindRequested = true;
			intent = new Intent(PREFIX + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// START AUDIO CACHE SERVICE
			startService(intent);
			// Because the cache service is also started, it keeps running after onStop unbinds.
			// BIND_IMPORTANT raises its priority while bound.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound == true)
		{
			if (audioCacheService != null)
			{
				final String CACHE_FILENAME = "Podcast31239_cache.dat";

				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge(CACHE_FILENAME);
			}
		}

		// create audioServiceReceiver
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered once per start. onStop unregisters it and
			// sets the field back to null, so the next onStart registers a new one.
			final String STATE_CHANGED_ACTION = PREFIX + "broadcast.STATE_CHANGED";
			final String NOW_PLAYING_TEXT_CHANGED_ACTION = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String POSITION_CHANGED_ACTION = PREFIX + "broadcast.POSITION_CHANGED";
			final String TRACK_CHANGED_ACTION = PREFIX + "broadcast.TRACK_CHANGED";
			final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

			IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(POSITION_CHANGED_ACTION);
			filter.addAction(TRACK_CHANGED_ACTION);
			filter.addAction(ERROR_ACTION);
			// With CATEGORY_DEFAULT in the filter, a broadcast is delivered only if it has no
			// categories or only that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// create fileDownloaderReceiver
		if (fileDownloaderReceiver == null)
		{
			final String FILE_DOWNLOADED_ACTION = "net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED";
			final String DOWNLOAD_PROGRESS_ACTION = "net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS";
			final String DOWNLOAD_CANCELLED_ACTION = "net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED";
			final String DOWNLOAD_ERROR_ACTION = "net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR";

			IntentFilter filter = new IntentFilter(FILE_DOWNLOADED_ACTION);
			filter.addAction(DOWNLOAD_PROGRESS_ACTION);
			filter.addAction(DOWNLOAD_CANCELLED_ACTION);
			filter.addAction(DOWNLOAD_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// create audioCacheServiceReceiver
		if (audioCacheServiceReceiver == null)
		{
			final String FILE_DOWNLOADED_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED";
			final String STATUS_CHANGE_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE";
			final String ALREADY_IN_CACHE_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE";
			final String DELETED_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED";
			final String CANCELLED_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED";
			final String ERROR_ACTION = "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR";

			IntentFilter filter = new IntentFilter(FILE_DOWNLOADED_ACTION);
			filter.addAction(STATUS_CHANGE_ACTION);
			filter.addAction(ALREADY_IN_CACHE_ACTION);
			filter.addAction(DELETED_ACTION);
			filter.addAction(CANCELLED_ACTION);
			filter.addAction(ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Runs before any connection exists, so it does nothing until audioService is set;
		// onServiceConnected calls it again.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving runs while the cache service reference is still held, before it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceBound)
		{
			// Pairs with the bind in onStart; the flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregistering stops broadcasts from updating views while the activity is stopped.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These views are looked up again on the next start. A pending ProgressUpdater sees
		// seekBar as null and stops reposting itself.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// give the episode controls and header the toolbar swatch color
		if (rgb != -1) {
			// An rgb of -1 means no swatch color; the backgrounds then stay as they are, but the
			// text color is still applied.
			swatchColorValue = rgb; 
			LinearLayout episodeControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (episodeControlsLayout != null) {
				episodeControlsLayout.setBackgroundColor(swatchColorValue);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(swatchColorValue);
			}		
		}
		// A textColor of -1 makes applyColors take the color from the toolbar theme.
		applyColors(textColor);
	}

	// Button Click Listeners
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View activeView)
		{
			// pausePlayback ignores the click unless the service is on the displayed track.
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View activeView)
		{
			// play via saved playback mode
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Both listeners are single instances, so setPlayPauseButtons can swap them on buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Handles AudioService broadcasts. State changes are applied only when they concern this
	 * player's displayed track, while position, track-change and error broadcasts drive the seek
	 * bar, the shown track and the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{ 
			String intentAction = intent.getAction();
			final String STATE_CHANGED_ACTION = PREFIX + "broadcast.STATE_CHANGED";
			final String NOW_PLAYING_TEXT_CHANGED_ACTION = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

			// update status when STATE_CHANGED_ACTION is received from audio service.
			if (STATE_CHANGED_ACTION.equals(intentAction))
			{
				String state = intent.getStringExtra(PREFIX + "extra.STATE");
				int newPlayerType = intent.getIntExtra(
						PREFIX + "extra.PLAYER_TYPE",
						0);
				AudioItem newItem = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
				// A state broadcast counts only if it comes from player type 2, the playlist's
				// current index is the displayed track, and the broadcast item matches the
				// playlist's current item. Anything else resets the controls to look stopped.
				if ((newPlayerType == 2) 
					&& (playlist != null) 
					&& (newItem != null)
					&& (playlist.getCurrentIndex() == trackIndex)
					&& (newItem.isSameAs(playlist.getCurrentItem())))
				{
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState newState = 
							AudioService.PlaybackState.valueOf(state);
					setPlayPauseButtons(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing) 
					{
						// Playing restarts the seek bar's progress updates. The status prefers the
						// cache's own state for the URI, such as STREAMING, over the PLAYING
						// fallback.
						setupSeekBar();
						startBlink();
						CacheState status = resolveCacheState(
								getCurrentUri(),
								CacheState.PLAYING);

						setStatusText(status);
					} 
					else 
					{
						if (newState == AudioService.PlaybackState.Paused) 
						{
							// Paused calls stopBlink, which starts the blink timer; the other
							// states call startBlink.
							stopBlink();
							setStatusText(CacheState.PAUSED);
						} 
						else 
						{
							if (newState == AudioService.PlaybackState.Stopped) 
							{
								// Stopped resets progress to 0:00 and takes the status from the
								// cache, with STOPPED shown as empty text.
								resetSeekBar();
								startBlink();
								CacheState status = resolveCacheState(
										getCurrentUri(), 
										CacheState.STOPPED);

								setStatusText(status);
							}
							else if (newState == AudioService.PlaybackState.Preparing) 
							{
								startBlink();
								if (playlist != null)
								{
									AudioItem item = playlist.getItem(trackIndex);
									if (item != null)
									{
										// Buffering is shown only for a remote item that is not
										// already in the cache.
										if ((item.isRemote()) && 
												(audioCacheService == null ||
													(!audioCacheService.isAvailable(item.uri))))
										{
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							} 
						}
					}
					// Goto visibility is checked again whenever playback starts.
					if (AudioService.PlaybackState.valueOf(state) == PlaybackState.Playing) 
					{
						updateGotoItem();
					}
				} 
				else 
				{
					// not this player, no playlist, other track or other item
					resetSeekBar();
					setPlayPauseButtons(false);
					startBlink();
				}
			} 
			else 
			{
				if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(intentAction)) 
				{
					// Positions of other files are ignored. The value is in milliseconds, matching
					// the seek bar's max, and is also stored as cache progress for that file.
					String filename = intent.getStringExtra(PREFIX + "extra.FILE");
					// only update status views if current file matches
					if (isCurrentFile(filename)) 
					{
						// set progress in view
						int position = intent.getIntExtra(
								PREFIX + "extra.SEEK_POSITION",
								0);
						if (getSeekBar() != null) 
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter
									.formatMillis(position));
						}
						if (audioCacheService != null) 
						{
							audioCacheService
								.setProgress(filename, position);
						}
					}
				} 
				else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(intentAction)) 
				{
					// nothing to update
				} 
				else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(intentAction)) 
				{
					// This local trackIndex hides the field, which is read through
					// Podcast31239_Episode.this. The new track is shown only when it differs and
					// the service plays this playlist, so the screen follows the service's track
					// changes.
					int trackIndex = intent.getIntExtra(
							PREFIX + "extra.TRACK_INDEX", -1);
					if ((trackIndex != Podcast31239_Episode.this.trackIndex) && (isPlaylistPlaying())) 
					{
						showTrack(trackIndex);
					}
				}
				else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(intentAction))
				{
					// Errors are shown only while bound to the service.
					if (audioService != null)
					{
						setStatusText(CacheState.ERROR);
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Each branch that carries a URI acts only when it equals
	 * the displayed item's URI, then refreshes the status text and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();

			final String STATUS_CHANGE_ACTION = PREFIX	+ "AudioCache.broadcast.STATUS_CHANGE";
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(intentAction)) 
			{
				String cacheFilename = intent.getStringExtra(
						PREFIX + "extra.FILENAME");
				if (cacheFilename != null) 
				{
					// Loading either cache file can change what is cached, so menu visibility is
					// worked out again.
					if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast31239_cache.dat"))
					{
						updateMenuItems();
					}
				}
			} 
			else if (DOWNLOADING_ACTION.equals(intentAction)) 
			{
				String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0)	
						&& (fromUri.equals(getCurrentUri()))) 
				{
					updateMenuItems();
				}
			} 
			else if ((DOWNLOADED_ACTION.equals(intentAction)) 
					|| (ALREADY_IN_CACHE_ACTION.equals(intentAction))) 
			{
				String fromUri = intent.getStringExtra(	PREFIX + "extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0) 
						&& (fromUri.equals(getCurrentUri()))) 
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);

					// save progress using final status
					if (fromUri != null) 
					{
						if (audioCacheService != null) 
						{
							if (playlist != null) 
							{
								// get last progress
								int position = -1;
								// If the service is playing this track, its current position is
								// stored together with DOWNLOADED; otherwise only the status is
								// set.
								if (isPlayingCurrentTrack()) 
								{
									position = audioService.getPosition();
								}

								if (position != -1) 
								{
									audioCacheService.setProgressAndStatus(
											fromUri, 
											position,
											CacheState.DOWNLOADED);
								} 
								else 
								{
									audioCacheService.setStatus(
											fromUri,
											CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} 
			else if (DELETED_ACTION.equals(intentAction)) 
			{
				String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentUri()))) 
				{
					// Shows a deleted message, then 4500 ms later replaces it with the current
					// playback or cache status.
					setStatusMessage(context.getString(R.string.status_deleted));

					// replace the status message after a delay
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public final void run() 
							{
								// Checked when the runnable runs, not when it is posted. If the
								// service was unbound in between, the cache status is used; with
								// neither service bound, only the menu items are refreshed.
								if (audioService != null) 
								{
									if (audioService.isPlaying()) 
									{
										setStatusText(CacheState.PLAYING);
									} 
									else if (audioService.isPaused()) 
									{
										setStatusText(CacheState.PAUSED);
									} 
									else 
									{
										// set status from audioCacheService
										if (audioCacheService != null) 
										{
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								} 
								else 
								{
									// set status from audioCacheService
									if (audioCacheService != null) 
									{
										setStatusText(audioCacheService
												.getStatus(getCurrentUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast31239_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if (CANCELLED_ACTION.equals(intentAction)) 
			{
				String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentUri()))) 
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if (ERROR_ACTION.equals(intentAction))
			{
				String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) 
				{
					// check if file matches current file
					if (fromUri.equals(getCurrentUri())) 
					{
						String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
						// A non-empty message from the service is shown through the error_message
						// format; otherwise the generic ERROR label is shown.
						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if (STATUS_CHANGE_ACTION.equals(intentAction)) 
			{
				String filename = intent.getStringExtra(PREFIX + "extra.FILE");
				if ((filename != null) && (filename.length() > 0)) 
				{
					// check if file matches current file
					if (filename.equals(getCurrentUri())) 
					{
						String statusLiteral = intent.getStringExtra(PREFIX + "extra.STATUS");
						if (statusLiteral != null) 
						{
							// valueOf throws if the status extra is not a CacheState name; a null
							// extra is skipped just above.
							CacheState status = CacheState
									.valueOf(statusLiteral);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	};

	/**
	 * Shows byte progress, cancellation and errors from the file downloader, for broadcasts whose
	 * URI is the displayed item's.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(intentAction)) 
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0) 
						&& (fromUri.equals(getCurrentUri())))
				{
					long amount = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
					// With a known length, the status reads x of y and the bar uses the units
					// toProgressUnits returns; it hides once progress reaches max. An unknown
					// length (0 or a missing extra) shows only the bytes so far and leaves the bar
					// alone.
					if (contentLength > 0) 
					{
						String bandwidthItem = TimeFormatter.formatProgress(
								context,
								amount,
								contentLength,			 
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(bandwidthItem);
						int progress = TimeFormatter.toProgressUnits(amount);
						int max = TimeFormatter.toProgressUnits(contentLength);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) 
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String bandwidthItem = TimeFormatter.formatProgress(
								context, 
								amount,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(bandwidthItem);
					}
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(intentAction)) 
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0) 
						&& (fromUri.equals(getCurrentUri()))) 
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) 
						&& (fromUri.length() > 0) 
						&& (fromUri.equals(getCurrentUri()))) 
				{
					String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Action names compared in AudioCacheServiceReceiver, built from PREFIX.
	 */
	private final String DOWNLOADED_ACTION = PREFIX + "AudioCache.broadcast.DOWNLOADED";
	private final String DOWNLOADING_ACTION = PREFIX + "AudioCache.broadcast.DOWNLOADING";
	private static final String ALREADY_IN_CACHE_ACTION = PREFIX
			+ "AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String DELETED_ACTION = PREFIX
			+ "AudioCache.broadcast.DELETED";
	private static final String ERROR_ACTION = PREFIX
			+ "AudioCache.broadcast.ERROR";
	private static final String CANCELLED_ACTION = PREFIX
			+ "AudioCache.broadcast.CANCELLED";

	/**
	 * Pauses only when the service is on this playlist at the displayed track. The cache is marked
	 * PAUSED first, then the PAUSE action is sent as an intent.
	 */
	private void pausePlayback() 
	{
		if ((audioService != null) 
			&& (playlist != null) 
			&& (playlist.isSamePlaylist(audioService.getPlaylist())) 
			&& (audioService.currentTrackIndex == trackIndex))
		{
			if (audioCacheService != null) 
			{
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			final String PAUSE_ACTION = PREFIX + "audio.action.PAUSE";
			startService(new Intent(
				PAUSE_ACTION,
				null,
				getApplicationContext(),
				AudioService.class));
		}
	}

	/**
	 * A local file plays directly. A remote file plays from the cache when cached, streams in
	 * STREAM mode, and is otherwise downloaded with autoplay. Live streams and items that are
	 * neither local nor remote get no play request; the service only receives the playlist.
	 */
	private void startPlayback(PlayMode playMode)
	{
		Intent intent;
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service gets this playlist, player type 2 and the active flag before the
				// play intent, so its later state broadcasts pass this screen's player-type check.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) 
			{
				if (currentItem.isLocalFile()) 
				{
					// no cache/download support - play directly
					final String PLAY_ACTION = PREFIX + "audio.action.PLAY";
					intent = new Intent(
						PLAY_ACTION,
						null,
						getApplicationContext(),
						AudioService.class);
					intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
					intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's value in milliseconds, which is also
					// stored as cache progress; a bar at 95000 starts 95 seconds in.
					int position = getSeekPosition();
					intent.putExtra(PREFIX + "extra.SEEK_TO", position);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(currentItem.uri, position);
					}
					setStatusText(CacheState.PLAYING);
					startAudioIntent(intent);
				} 
				else if (!currentItem.isLiveStream()) 
				{
					if (currentItem.isRemote())
					{
						if (audioCacheService != null) 
						{
							if (audioCacheService.isAvailable(currentItem.uri))
							{
								// file is in the cache: play it
								final String PLAY_ACTION = PREFIX + "audio.action.PLAY";
								intent = new Intent(
									PLAY_ACTION,
									null,
									getApplicationContext(),
									AudioService.class);
								intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
								intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra(PREFIX + "extra.SEEK_TO", position);
								audioCacheService.setProgress(currentItem.uri, position);
								// Shown as STREAMING only if the service is already on this file
								// and streaming it; otherwise PLAYING.
								CacheState status = ((audioService != null) && 
													 (isCurrentFile(audioService.getCurrentItem().uri)) &&
													 (audioService.isStreaming())) ? 
														CacheState.STREAMING :
														CacheState.PLAYING;
	
								setStatusText(status);
								startAudioIntent(intent);
							} 
							else
							{
								if (playMode == PlayMode.STREAM)
								{
									// stream without using the cache
									final String PLAY_ACTION = PREFIX + "audio.action.PLAY";
									intent = new Intent(
										PLAY_ACTION,
										null,
										getApplicationContext(),
										AudioService.class);
									intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
									intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
									int position = getSeekPosition();
									intent.putExtra(PREFIX + "extra.SEEK_TO", position);
									audioCacheService.setProgress(currentItem.uri, position);
									// The reverse choice: PLAYING if the service already plays
									// this file locally, otherwise STREAMING.
									CacheState status = ((audioService != null) && 
														 (isCurrentFile(audioService.getCurrentItem().uri)) &&
														 (audioService.isLocalPlayback())) ? 
															CacheState.PLAYING :
															CacheState.STREAMING;
		
									setStatusText(status);
									startAudioIntent(intent);
								}
								else
								{
									// download the file first, unless already queued or downloading
									if (canDownload(currentItem.uri)) 
									{
										// Reached only when canDownload allows it. download(uri,
										// true) asks for autoplay once finished; a false return,
										// or external storage being unavailable, shows a toast.
										String canDownloadUri = currentItem.uri;
										if ((canDownloadUri != null) && (canDownloadUri.length() > 0)) 
										{
											if (StorageUtils.isExternalStorageAvailable()) 
											{
												int position = getSeekPosition();
												audioCacheService.setProgress(currentItem.uri, position);
												boolean started = audioCacheService.download(canDownloadUri, true);
												if (!started)
												{
													Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
												}
											} 
											else 
											{
												Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
											}
										}
									} 
								}
							}
						} 
						else 
						{
							// audioCacheService not available
							Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the play intent. If not bound, it binds with that same intent and onServiceConnected
	 * sets up the seek bar; if already bound, the seek bar is set up now.
	 */
	private void startAudioIntent(Intent intent) 
	{
		startService(intent);
		if (!audioServiceBound) 
		{
			// bind to service so progress works
			audioBindRequested = true;
			bindService(
				intent, 
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		} 
		else 
		{
			// already bound, ready for progress
			setupSeekBar();
		}
	}

	/**
	 * Finds the seek bar on demand; onStop clears the field, so it is found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the bar's progress, or 0 without a seek bar, in which case playback starts at the
	 * beginning.
	 */
	private int getSeekPosition() 
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Goto is available when bound with a track shown, the service holds this playlist, and the
	 * playlist's current index differs from the displayed one. The menu is invalidated only when
	 * visibility changes.
	 */
	private void updateGotoItem() 
	{
		if (goToCurrentTrackItem != null) 
		{
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean gotoAvailable = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != gotoAvailable)
			{
				goToCurrentTrackItem.setVisible(gotoAvailable);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Refreshes the seek bar from the service once a second. Each run reposts itself only while
	 * playing, so a pause ends the loop and setupSeekBar starts it again.
	 */
	final class ProgressUpdater implements Runnable
	{
		public final void run() 
		{
			if ((seekBar != null) 
					&& (audioService != null)
					&& ((audioService.isPlaying()) || (audioService.isPaused())))
			{
				// The bar is updated only when the service plays the displayed track; for another
				// track the loop keeps running without changing it.
				boolean matchesCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) 
											&& (audioService.currentTrackIndex == trackIndex);

				if (matchesCurrent)
				{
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
				}
				
				// keep updating while playing
				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
	private ProgressUpdater progressUpdater = new ProgressUpdater();
	
	private boolean isPlayingCurrentTrack() 
	{
		// return true if the service plays this playlist at the displayed track
		return 
			(audioService != null) 
			&& (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist())) 
			&& (audioService.currentTrackIndex == trackIndex);
	}
	/**
	 * Uses the playlist's own current index, not the service's, so it can be true with no service
	 * bound.
	 */
	private boolean isCurrentTrack() 
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	/**
	 * True when bound and the service holds the same playlist, whichever of its tracks is playing.
	 */
	private boolean isPlaylistPlaying() 
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again each time and does nothing until bound. When the service is
	 * prepared on the displayed track, the bar uses its duration and live position and
	 * ProgressUpdater starts if playing; otherwise it shows the cache's saved progress. The drag
	 * listener and buttons are then set.
	 */
	private void setupSeekBar() 
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{ 
				boolean matchesCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) 
										 && (audioService.currentTrackIndex == trackIndex);
				if (audioService.isPrepared() && matchesCurrent)
				{ 
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();

					if (position > 0) 
					{
				    	seekBar.setProgress(position);
				    	setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
				    	seekBar.setProgress(0);
				    	setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of 0 or less shows 0:00 as the total.
					setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				    
					if (audioService.isPlaying()) 
					{
				    	seekBar.postDelayed(progressUpdater, 1000);
					}
				} 
				else 
				{
					AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
					if ((audioCacheService != null) && (item != null)) 
					{
						int position = audioCacheService.getProgress(item.uri);
						if (position > 0) 
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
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
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser)
					{
						// Only user drags act. The service is seeked only for the displayed track,
						// but the label and cache progress always update, so a drag on an episode
						// that is not playing sets where its next play starts through
						// getSeekPosition.
						if ((audioService != null) && (fromUser)) 
						{
							// seek only if the service plays the displayed track
							if ((playlist != null) 
								&& (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex)) 
							{ 
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) 
							{
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}

					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Pause shows only while the service plays and the displayed track is its current
				// one.
				setPlayPauseButtons(audioService.isPlaying() && matchesCurrent);
			}
		}
	}

	private void setCurrentTime(String timeString) 
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) 
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) 
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void setStatusText(CacheState status) 
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) 
		{
			if ((status == CacheState.STOPPED) 
				|| (status == CacheState.READY)) 
			{ 
				statusView.setText(""); 
			}
			else 
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) 
	{
		if (statusView == null) 
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) 
		{
			statusView.setText(message);
		}
	}

	/**
	 * NONE from the cache, or no cache service at all, falls back to the caller's default. With
	 * default PLAYING, a cache status of NONE gives PLAYING and a cache status of DOWNLOADED gives
	 * DOWNLOADED.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultValue) 
	{
		CacheState status = audioCacheService != null ? 
				audioCacheService.getStatus(uri) :
				CacheState.NONE;
		// return status available from given item, otherwise the call's default status
		return (status != CacheState.NONE) ? status : defaultValue;
	}

	/**
	 * Null or empty names never match, so a broadcast without a file cannot match when
	 * getCurrentUri returns an empty string.
	 */
	private boolean isCurrentFile(String filenameToCheck) 
	{
		return (filenameToCheck != null) 
				&& (filenameToCheck.length() > 0)
				&& (filenameToCheck.equals(getCurrentUri()));
	}

	/**
	 * Returns the displayed item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentUri() 
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) 
			{
				return item.uri;
			}
		}
		return "";
	}

	private CacheState getCacheState(String uri) 
	{
		return (audioCacheService != null) ? 
				audioCacheService.getStatus(uri) : 
				CacheState.NONE;
	}

	/**
	 * Resets the bar and time label to zero without touching the progress saved in the cache.
	 */
	private void resetSeekBar() 
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// shows the given track of the playlist
	private void showTrack(int trackIndex) 
	{
		if (playlist != null)
		{
			// An index with no item changes nothing, not even trackIndex.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) 
			{
				String title;
				String contentText;
				String quality;
				String description;
				String artist;
				String date;
		
				this.trackIndex = trackIndex;

				title = item.title;
				description = item.description;

				// format dates
				date = item.date;
				// A date DateParser can read is shown relative to now at minute resolution with
				// abbreviations; an unreadable date is shown as given, and a missing one hides the
				// date view.
				if ((date != null) && (date.length() > 0))
				{
					Date resultdate = DateParser.parse(date);
					Date today = new Date();
					if (resultdate != null)
					{
						date = (DateUtils.getRelativeTimeSpanString(
								resultdate.getTime(),
								today.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH))
								.toString();
					}
					else
					{
						date = item.date;
					}
				}
				else 
				{
					date = "";
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) 
				{
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				quality = "";
				if ((this.trackIndex != -1) && (playlist != null)) 
				{
					// The position is shown one-based: index 0 in a 12-item playlist passes 1 and
					// 12 to x_of_y.
					quality = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) 
					{
						trackView.setText(quality);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (trackView != null) 
					{
						trackView.setVisibility(View.GONE);
					}				
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null) 
					{
						dateView.setVisibility(View.GONE);
					}				
				}
				contentText = getString(R.string.no_description);
				if (description != null)
				{
					contentText = description;
				}
				TextView content = (TextView) findViewById(R.id.description_text);
				if (content != null)
				{
					content.setText(contentText);
				}
		
				// artist is always empty here, so the artist heading, line and text are hidden for
				// every track.
				artist = "";

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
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
					if (artistView != null) 
					{
						artistView.setVisibility(View.GONE);
					}				
				}
		
				// Cache status and saved progress are applied first; the download bar stays only
				// while the cache reports DOWNLOADING.
				updateCacheStatus(item.uri);

				if (getCacheState(item.uri) != CacheState.DOWNLOADING) 
				{
					hideDownloadProgress();
				}
				restoreCacheProgress(item.uri);
				// show the episode duration
				if (item.duration > 0) 
				{
					// Duration is in seconds and the bar in milliseconds: 1800 gives a max of
					// 1,800,000.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) 
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateMenuItems();
				// Live playback state is applied last, so it overrides the cache status text set
				// above.
				syncPlaybackUi();

				getActivityTitleForAnalytics();
				String screenName =	"Podcast (" + ResourceLookup.getName(this, pageId) + ")";
			}
		}
	}

	// updates buttons, blinking and status to the audio service's current state
	private void syncPlaybackUi()
	{
		// Reads the state straight from the service, whichever track it is on; does nothing until
		// bound.
		if (audioService != null)
		{
			setPlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();
				setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlink();
				setStatusText(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isRemote())
						&& ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateCacheStatus(String uri) 
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Works out visibility for download, cancel and delete; cancel here follows only the
	 * DOWNLOADING state. The menu is invalidated only when a visibility actually changed, so
	 * frequent broadcasts such as progress updates do not rebuild it each time.
	 */
	private void updateMenuItems() 
	{
		boolean menuChanged = false;
		if ((audioCacheService != null) 
			&& (playlist != null)) 
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cachedOrDownloadable = 
				(item != null) &&
				(item.isRemote()) &&
				(!audioCacheService.isAvailable(uri));
			if (downloadItem != null)
			{
				boolean newValue = cachedOrDownloadable && canDownload(uri);
				boolean oldValue = downloadItem.isVisible();

				if (oldValue != newValue)
				{
					downloadItem.setVisible(newValue);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean newValue = cachedOrDownloadable && isDownloading(uri);
				boolean oldValue = cancelDownloadItem.isVisible();

				if (oldValue != newValue)
				{
					cancelDownloadItem.setVisible(newValue);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean newValue = audioCacheService.isAvailable(getCurrentUri());
				boolean oldValue = deleteItem.isVisible();
				
				if (oldValue != newValue)
				{
					deleteItem.setVisible(newValue);
					menuChanged = true;
				}
			}
		} 
		else 
		{
			if (downloadItem != null)
			{
				boolean newValue = false;
				boolean oldValue = downloadItem.isVisible();
				
				if (oldValue != newValue)
				{
					downloadItem.setVisible(newValue);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean newValue = false;
				boolean oldValue = cancelDownloadItem.isVisible();
				
				if (oldValue != newValue)
				{
					cancelDownloadItem.setVisible(newValue);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean newValue = false;
				boolean oldValue = deleteItem.isVisible();
				
				if (oldValue != newValue)
				{
					deleteItem.setVisible(newValue);
					menuChanged = true;
				}
			}				
		}

		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * False when unbound, and false while the status is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING.
	 */
	private boolean canDownload(String uri) 
	{
		if (audioCacheService == null)
		{
			return false; 
		}

		CacheState status = audioCacheService.getStatus(uri);

		return (status != CacheState.QUEUED) 
				&& (status != CacheState.DOWNLOADING) 
				&& (status != CacheState.DOWNLOADED) 
				&& (status != CacheState.PLAYING);
	}

	private boolean isQueuedOrDownloading(String uri) 
	{
		if (audioCacheService == null) 
		{
			return false; 
		}

		CacheState status = audioCacheService.getStatus(uri);

		return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String uri) 
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState status = audioCacheService.getStatus(uri);

		return status == CacheState.DOWNLOADING;
	}

	private void hideDownloadProgress() 
	{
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
	 * Saved progress is applied only when above 0, so a track with no saved position keeps
	 * whatever the bar already shows.
	 */
	private void restoreCacheProgress(String uri) 
	{
		if (audioCacheService != null)
		{
			int savedTrackProgress = audioCacheService.getProgress(uri);

			if ((savedTrackProgress > 0) 
				&& (getSeekBar() != null))
			{
				seekBar.setProgress(savedTrackProgress);
				setCurrentTime(TimeFormatter
						.formatMillis(savedTrackProgress));
			}
		}
	}

	// shows either the play or the pause button
	private void setPlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		// The whole button area toggles too: while playing, a tap pauses; otherwise it plays.
		if (buttonsView != null)
		{
			// set click listener based on active state
			if (playing)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsView.setOnClickListener(playClickListener);				
			}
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
	 * With -1 the color comes from the toolbar theme; if that attribute resolves to 0, the
	 * previous color stays. Icons are tinted with SRC_IN, so only their drawn shape takes the
	 * color.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			// derive the text color from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.textColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			this.textColor = textColor;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) 
		{
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) 
		{
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) 
		{
			textView.setTextColor(this.textColor);
		}
	}

	/**
	 * Calls stop on the blink timer and makes the time label visible; used for the playing,
	 * stopped and preparing states.
	 */
	private void startBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) 
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calls start on the blink timer; used when playback is paused.
	 */
	private void stopBlink() 
	{
		if (titleBlinker != null) 
		{
			titleBlinker.start();
		}
	}

	/**
	 * Each run flips the time label between visible and invisible; how often it runs is up to the
	 * timer.
	 */
	final class BlinkRunnable implements Runnable
	{
		public final void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	}

	/**
	 * Created with the activity. BlinkRunnable acts only once setCurrentTime has found
	 * currentTimeView.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new BlinkRunnable());

}
