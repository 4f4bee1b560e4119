package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast31243_Episode extends AndromoActivity
{
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	int mAnalyticsId = -1;
	/**
	 * Shared by every instance of this screen; gates the download entries in both menus.
	 */
	private static boolean mDownloadEnabled;

	/**
	 * -1 means no track is shown. It changes only through showTrack or a restored state.
	 */
	private int mTrackIndex = -1;
	private boolean mShareEnabled = false;
	/**
	 * The default is replaced by the preference value on every onStart.
	 */
	private PlayMode mPlayerMode = PlayMode.STREAM;

	private final Handler mHandler = new Handler();

	private LocalBroadcastManager mBroadcastManager;
	private 	AudioServiceReceiver mAudioServiceReceiver;
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private 	AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	
	private 	Playlist mPlaylist;

	/**
	 * ARGB tint used until applyToolbarColor resolves a theme or swatch color.
	 */
	private int mAccentColor = 0xDFFFFFFF;
	private int mToolbarColor;

	private MenuItem mGotoCurrentItem;
	private MenuItem mDownloadItem;
	private MenuItem mCancelDownloadItem;
	private MenuItem mDeleteItem;

	// Music controls
	private SeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private TextView mTotalTimeText;
	private TextView mStatusText;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private View mButtonsView;
	private ProgressBar mDownloadProgress;

	// Service related
	private boolean mServiceBound;
	private boolean mServiceBinding;
	private AudioService mAudioService;
	private boolean mCacheBound;
	private boolean mCacheBinding;
	private AudioCacheService mAudioCacheService;

	private PlayClickListener mPlayClickListener = new PlayClickListener();
	private PauseClickListener mPauseClickListener = new PauseClickListener();
	
	private boolean mBlinkVisible;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31243_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lazy lookup; onStop clears mSeekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (mSeekBar == null)
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return mSeekBar;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the parent activities
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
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
		AudioItem audioItem;
		Intent serviceIntent;	
	
		// Cases that return true skip the analytics call after the switch. Only cases ending in
		// break reach it: download-and-play with an item, stream and play.
		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null)
				{
					audioItem = mPlaylist.getItem(mTrackIndex);
					if (audioItem != null)
					{
						// Create an autoplay intent that starts up the audio service in podcast mode
						int partId = IdGenerator.nextId();
						// The play intent is built first, so the cache service can start playback
						// itself once the download finishes.
						PendingIntent intent = Podcast31243.createPlayIntent(this, mPlaylist, mTrackIndex, audioItem.title, partId);
						if (mAudioCacheService != null)
							mAudioCacheService.startDownload(getCurrentUrl(), false, true, intent);
						else
						{
							// Start downloading the current item with the autoplay flag and autoplay intent
							serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", intent);
							startService(serviceIntent);
						}
						break;
					}
				}
				return true;

			case MENU_DOWNLOAD:
				if (mAudioCacheService != null)
					mAudioCacheService.download(getCurrentUrl(), false);
				else
				{
					// Start downloading the current item without the autoplay flag
					serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (mAudioCacheService != null)
					mAudioCacheService.cancelDownload(getCurrentUrl());
				return true;
	
			case MENU_STREAM:
				playTrack(PlayMode.STREAM);
				break;

			case MENU_PLAY:
				playTrack(mPlayerMode);
				break;
				
			case MENU_PAUSE:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
					
			case MENU_STOP:
				if (isPlaylistActive())
				{
					serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;

			case MENU_REWIND:
				if (isPlaylistActive())
				{
					mAudioService.seekTo(0);
					if (mAudioCacheService != null && mPlaylist != null)
					{
						audioItem = mPlaylist.getCurrentItem();
						if (audioItem != null)
							mAudioCacheService.setProgress(audioItem.uri, 0);
					}
					// The seek bar is only reset when it shows the playing track; for any other
					// track it holds that track's saved position.
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
	
			case MENU_DELETE:
				if (mAudioCacheService != null)
					mAudioCacheService.deleteCache(getCurrentUrl());
				else
				{
					// Ask the cache service to delete the current item
					serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;
	
			default:
				return super.onContextItemSelected(item);
		}
	
		getActivityTitleForAnalytics();
	
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31243_activity_title);

		// Resolve the music controls layout
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);					
			// With -1 (no id) the inflated view keeps the id declared in its own layout.
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		// The play, pause and button views come from the inflated controls layout, so they are
		// looked up only after inflation.
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null)
		{
			mPlayButton.setOnClickListener(mPlayClickListener);
			registerForContextMenu(mPlayButton);
		}
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null)
		{
			mPauseButton.setOnClickListener(mPauseClickListener);
			registerForContextMenu(mPauseButton);
		}

		if (mButtonsView == null)
			mButtonsView = findViewById(R.id.buttons);
		if (mButtonsView != null)
			registerForContextMenu(mButtonsView);

		// Resolve the analytics id for this activity
		if (mAnalyticsId == -1)
			mAnalyticsId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31243");

		// Restore the track from the saved state
		if (savedInstanceState != null)
		{
			mTrackIndex = savedInstanceState.getInt("Track");
			if (mPlaylist != null && mTrackIndex != -1)
				showTrack(mTrackIndex);
		}

		// No track specified, check intent
		if (mPlaylist != null && mTrackIndex == -1)
		{
			// Get parameters from intent
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				mPlaylist = Podcast31243_PlaylistManager.getLoadedPlaylist();				
				showTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the app to automatically use the music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to derive the accent from the theme.
		applyToolbarColor(-1);
	}

	/**
	 * A value of -1 means "take the accent from the toolbar theme". Opaque white is also -1
	 * (0xFFFFFFFF), so a white text color from onToolbarSwatchReady falls back to the theme too.
	 * If the theme has no toolbar_theme attribute (0), the previous mAccentColor is kept.
	 */
	private void applyToolbarColor(int accentColor)
	{
		// If a color of -1 was supplied, pull from the theme to determine what color to use for a tint, this is the default.  Otherwise, use the specified color
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int textColor = ThemeUtils.createThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.resolveColor(textColor);
				mAccentColor = accentColor;
			}
		}
		else
			mAccentColor = accentColor;

		// Apply the accent color to the play and pause buttons
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
	
		// Apply the accent color to the text that needs it
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(mAccentColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(mAccentColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(mAccentColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(mAccentColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(mAccentColor);
	}

	// Build the context menu for this episode
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (mAudioCacheService == null || mPlaylist == null)
			return;

		AudioItem audioItem = mPlaylist.getItem(mTrackIndex);

		// Remote items that are not cached offer download and stream options
		if (audioItem != null && audioItem.isDownloadable() && !mAudioCacheService.isAvailable(getCurrentUrl()))
		{
			// Add download and play
			if (mDownloadEnabled && isDownloadable(getCurrentUrl()))
			{
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	
				// Add download
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUrl()))
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// Add stream if possible
			boolean allowStreaming = false;
			String url = getCurrentUrl();
			if (mAudioCacheService != null)
			{
				CacheItem.CacheState status = mAudioCacheService.getStatus(url);
				// Streaming is offered only when the cache reports no active or finished state for
				// this url. NONE and QUEUED still allow it.
				if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED)
					allowStreaming = true;
			}
			if (allowStreaming)
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

			// Pause / stop if currently playing this item
			if (isCurrentTrackPlaying() && mAudioService.isPlaying())
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying() && (mAudioService.isPlaying() || mAudioService.isPaused()))
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
		}
		else
		{
			// At minimum, add play
			if (mAudioService == null)
			{
				if (!isCurrentTrackPlaying() || !mAudioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackPlaying() || !mAudioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	
				// Pause / stop if currently playing this item
				if (isCurrentTrackPlaying() && mAudioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (mAudioService.isPlaying() || mAudioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind
		if (mSeekBar != null)
		{
			int progress = mSeekBar.getProgress();
			if (progress > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// The early return above guarantees the cache service is bound here.
		if (mAudioCacheService.isAvailable(getCurrentUrl()))
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Store references to the download and delete items so they can be enabled or disabled accordingly
		mGotoCurrentItem = menu.findItem(R.id.goto_current_track);
		mDownloadItem = menu.findItem(R.id.download);
		mCancelDownloadItem = menu.findItem(R.id.cancel_download);
		mDeleteItem = menu.findItem(R.id.delete);

		// If set, display the share menu item, otherwise, hide it
		if (mShareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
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
	
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// A new playlist replaces the current one only if one is loaded. A missing TRACK_INDEX
		// (-1) keeps the displayed track.
		if (intent != null)
		{
			// Set the new intent
			setIntent(intent);

			Playlist playlist = Podcast31243_PlaylistManager.getLoadedPlaylist();
			if (playlist != null)
				mPlaylist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	// Process option menu click
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent intent;
		
		final int id = item.getItemId();

		switch (id)
		{
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if (mAudioCacheService != null)
					mAudioCacheService.cancelDownload(getCurrentUrl());
				break;
					
			case R.id.download:
				if (mAudioCacheService != null)
					mAudioCacheService.download(getCurrentUrl(), false);
				else
				{
					// Start downloading the current item without the autoplay flag
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case R.id.delete:
				if (mAudioCacheService != null)
					mAudioCacheService.deleteCache(getCurrentUrl());
				else
				{
					// Ask the cache service to delete the current item
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				int resourceId = 0;
				
				if (mPlaylist != null)
				{
					int currentTrack = mPlaylist.getCurrentIndex();
					// -1 means the playlist has no current track; a toast explains that instead of
					// navigating.
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
						
						return true;
					}
					else
						resourceId = R.string.no_current_track;
				}
				else
					resourceId = R.string.error_no_playlist;
				
				Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
				
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				
				startActivity(intent);
				break;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					mAudioService.seekTo(0);
					if (mAudioCacheService != null && mPlaylist != null)
					{
						audioItem = mPlaylist.getCurrentItem();
						if (audioItem != null)
							mAudioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			// Builds the shared line as the title, then artist, album and a short date in
			// parentheses, separated by commas, then a space and the url. For example: "Ep 5 (A,
			// B, <short date>) <url>". A date that does not parse is left out.
			case R.id.share:
				String url = "";
				String title = getTitle().toString();
				if (mPlaylist != null)
				{
					audioItem = mPlaylist.getItem(mTrackIndex);
					if (audioItem != null)
					{
						String trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String trackDate = audioItem.date;
						boolean haveArtist = artist != null && artist.length() > 0;
						boolean haveAlbum = album != null && album.length() > 0;
						boolean haveDate = trackDate != null && trackDate.length() > 0;
						if (haveArtist || haveAlbum || haveDate)
						{
							trackTitle += " (";
							if (haveArtist)
							{
								trackTitle += artist;
								if (haveAlbum)
									trackTitle += ", " + album;
								if (haveDate)
								{
									Date date = DateParser.parse(trackDate);
									if (date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveAlbum)
							{
								trackTitle += album;
								if (haveDate)
								{
									Date date = DateParser.parse(trackDate);
									if (date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveDate)
							{
								Date date = DateParser.parse(trackDate);
								if (date != null)
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += ")";
						}
						url = trackTitle + " ";
						url += audioItem.uri;
					}
				}
				else
					url = title;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to takes the built line as its single argument.
				String subject = getString(R.string.listening_to, url);
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				break;
	
			default:
				// For any other menu id, pass it to the parent method and return its result when complete
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (mGotoCurrentItem != null)
		{
			// "Go to current" is shown only when the service plays this playlist and its current
			// track differs from the displayed one.
			if (mPlaylist != null && mAudioService != null)
			{
				boolean playlistActive = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				int currentTrack = mPlaylist.getCurrentIndex();
				mGotoCurrentItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != mTrackIndex);
			}
			else
				mGotoCurrentItem.setVisible(false);
		}

		// Show or hide the download, cancel download and delete menu items based on whether or not the audio cache service is bound and the current item is in the cache
		// Also based on whether the audio file is stored locally or streamed from a remote source
		if (mDownloadEnabled && mAudioCacheService != null && mPlaylist != null)
		{
			final String currentUrl = getCurrentUrl();
			boolean enableItems = false;
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			if (audioItem != null)
				enableItems = audioItem.isDownloadable() && !mAudioCacheService.isAvailable(currentUrl);
			if (mDownloadItem != null)
				mDownloadItem.setVisible(enableItems && isDownloadable(currentUrl));
			if (mCancelDownloadItem != null)
				mCancelDownloadItem.setVisible(enableItems && isQueuedOrDownloading(currentUrl));
			if (mDeleteItem != null)
				mDeleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && mAudioCacheService.isAvailable(getCurrentUrl()));
		}
		else
		{
			if (mDownloadItem != null)
				mDownloadItem.setVisible(false);
			if (mCancelDownloadItem != null)
				mCancelDownloadItem.setVisible(false);
			if (mDeleteItem != null)
				mDeleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the track index
		outState.putInt("Track", mTrackIndex);
	}

	/**
	 * Everything set up here is torn down in onStop: the playlist and track display, both service
	 * bindings and the three local receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the current playlist
		if (mPlaylist == null)
			mPlaylist = Podcast31243_PlaylistManager.getLoadedPlaylist();

		if (mPlaylist != null)
		{
			if (mTrackIndex != -1)
				showTrack(mTrackIndex);
			else
			{
				// Get parameters from intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// The preference is read on every start, so a change made in PodcastPreferences applies on
		// return.
		mPlayerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the service
		if (!mServiceBound && !mServiceBinding)
		{
			// The binding flag is set before bindService. A second onStart before the connection
			// callback therefore does not bind twice. Both flags are cleared in onStop.
			mServiceBinding = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!mCacheBound && !mCacheBinding)
		{
			mCacheBinding = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, mAudioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (mCacheBound && mAudioCacheService != null)
		{
			mAudioCacheService.selectCache("audio_cache.dat");
			mAudioCacheService.requestMerge("Podcast31243_cache.dat");
		}

		// Register the audio service receiver
		if (mAudioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
		}

		// Register the file downloader receiver
		if (mFileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mFileDownloaderReceiver = new FileDownloaderReceiver();
			if (mFileDownloaderReceiver != null)
				mBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
		}
		
		// Register the audio cache service receiver
		if (mAudioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (mAudioCacheServiceReceiver != null)
				mBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
		}

		// It returns early until the audio service connects; the connection callback repeats it.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the audio cache service changes before exiting
		AudioCacheService.requestSave(this, mAudioCacheService);

		// Unbind from the service
		if (mServiceBound)
		{
			unbindService(mAudioServiceConnection);
			// Clearing both flags lets the next onStart bind again.
			mServiceBound = false;
			mServiceBinding = false;
			mAudioService = null;
		}
		if (mCacheBound)
		{
			unbindService(mAudioCacheServiceConnection);
			mCacheBound = false;
			mCacheBinding = false;
			mAudioCacheService = null;
		}
		
		// Unregister the audio service receiver
		if (mAudioServiceReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		// Unregister the file downloader receiver
		if (mFileDownloaderReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
		}
		
		// Unregister the audio cache service receiver
		if (mAudioCacheServiceReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}

		// Force remove references to widgets so they get reloaded the next time the activity goes to the foreground
		mStatusText = null;
		mSeekBar = null;
	}

	/**
	 * A color of -1 means none was detected and the backgrounds are left alone. textColor still
	 * goes to applyToolbarColor, where -1 means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// Only apply the background when a toolbar color was detected
		if (color != -1)
		{
			mToolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(mToolbarColor);
			musicControls = (LinearLayout) findViewById(R.id.episode_header);
			if (musicControls != null)
				musicControls.setBackgroundColor(mToolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// Get the cache status for the specified url as stored in the audio cache service or return the specified default value
	private CacheItem.CacheState getCacheStatusOrDefault(String url, CacheItem.CacheState defaultStatus)
	{
		CacheItem.CacheState status = mAudioCacheService != null ? mAudioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : defaultStatus;
	}

	//// **** Utility methods
	
	// For the specified url, returns its cache status
	private CacheItem.CacheState getCacheStatus(String url)
	{
		return mAudioCacheService != null ? mAudioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
	}

	// For the specified url, checks and returns whether or not it can be downloaded
	private boolean isDownloadable(String url)
	{
		if (mAudioCacheService == null)
			return false;

		CacheItem.CacheState status = mAudioCacheService.getStatus(url);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	// For the specified url, checks and returns whether or not it is queued or downloading
	private boolean isQueuedOrDownloading(String url)
	{
		if (mAudioCacheService == null)
			return false;
		
		CacheItem.CacheState status = mAudioCacheService.getStatus(url);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;	
	}

	// For the specified url, checks and returns whether or not it is downloading
	private boolean isDownloading(String url)
	{
		if (mAudioCacheService == null)
			return false;

		return mAudioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
	}

	// Whether or not the displayed track index matches the current track of the playlist
	private boolean isCurrentTrack()
	{
		return mPlaylist != null && mPlaylist.getCurrentIndex() == mTrackIndex;		
	}
	
	// Whether or not the playlist is active
	private boolean isPlaylistActive()
	{
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());		
	}

	// Whether or not the playlist is active, and the displayed track is the service's current track
	private boolean isCurrentTrackPlaying()
	{
		if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))
			return mAudioService.currentTrackIndex == mTrackIndex;
		
		return false;		
	}

	// Returns the url of the displayed track
	private String getCurrentUrl()
	{
		if (mPlaylist != null)
		{
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		
		return "";
	}

	// Given the specified url, checks if it is the one of the displayed track
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUrl());
	}

	// Update the status text to display the current cache status for the specified url
	private void updateStatusFor(String url)
	{
		if (mAudioCacheService != null)
		{
			CacheItem.CacheState status = mAudioCacheService.getStatus(url);

			setStatusFromCache(status);
		}
	}

	// Show the specified status text
	private void setStatusText(String statusText)
	{
		if (mStatusText == null)
			mStatusText = (TextView) findViewById(R.id.status_text);
		if (mStatusText != null)
			mStatusText.setText(statusText);
	}

	// Set the current time text display
	private void setCurrentTimeText(String currentTime)
	{
		if (mCurrentTimeText == null)
			mCurrentTimeText = (TextView) findViewById(R.id.time_current);
		if (mCurrentTimeText != null)
			mCurrentTimeText.setText(currentTime);
	}

	// Set the total time text display
	private void setTotalTimeText(String totalTime)
	{
		if (mTotalTimeText == null)
			mTotalTimeText = (TextView) findViewById(R.id.time_total);
		if (mTotalTimeText != null)
			mTotalTimeText.setText(totalTime);
	}

	// Update the seekbar so it appears reset
	private void resetSeekBar()
	{
		if (mSeekBar == null)
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null)
			mSeekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Restore the seek position for the specified audio item
	private void restoreSeekPosition(String url)
	{
		// If set, load the last recorded playback position for this item and set the progress bar and current time text to it
		if (mAudioCacheService != null)
		{
			int progress = mAudioCacheService.getProgress(url);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					mSeekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	// **** Event stubs
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			pausePlayback();
		}
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			playTrack(mPlayerMode);
		
			getActivityTitleForAnalytics();
		}
	}

	// Whether or not to enable the go to current item menu option
	private void updateGotoCurrentItem()
	{
		// Only refresh the options menu when the visibility changes
		if (mGotoCurrentItem != null)
		{
			boolean currentVisibility = mGotoCurrentItem.isVisible();
			boolean newVisibility = mAudioService != null && mTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (currentVisibility != newVisibility)
			{
				mGotoCurrentItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * All three items are checked, and the menu is invalidated at most once.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if (mAudioCacheService != null && mPlaylist != null)
		{
			final String url = getCurrentUrl();
			boolean enableItems = false;
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			if (audioItem != null)
				enableItems = audioItem.isDownloadable() && !mAudioCacheService.isAvailable(url);

			if (mDownloadItem != null)
			{
				boolean currentVisibility = mDownloadItem.isVisible();
				boolean newVisibility = enableItems && isDownloadable(url);
				if (currentVisibility != newVisibility)
				{
					mDownloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
			if (mCancelDownloadItem != null)
			{
				boolean currentVisibility = mCancelDownloadItem.isVisible();
				boolean newVisibility = enableItems && isDownloading(url);
				if (currentVisibility != newVisibility)
				{
					mCancelDownloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
			if (mDeleteItem != null)
			{
				boolean currentVisibility = mDeleteItem.isVisible();
				boolean newVisibility = audioItem != null && audioItem.isDownloadable() && mAudioCacheService.isAvailable(getCurrentUrl());
				if (currentVisibility != newVisibility)
				{
					mDeleteItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
		}
		else
		{
			if (mDownloadItem != null && mDownloadItem.isVisible())
			{
				mDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (mCancelDownloadItem != null && mCancelDownloadItem.isVisible())
			{
				mCancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (mDeleteItem != null && mDeleteItem.isVisible())
			{
				mDeleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	// Display the specified track, expects the playlist to be active and ready
	private void showTrack(int trackIndex)
	{
		if (mPlaylist != null)
		{
			AudioItem audioItem = mPlaylist.getItem(trackIndex);
			if (audioItem != null)
			{
				// mTrackIndex is set before anything else because getCurrentUrl, isCurrentTrack
				// and the menu updates below all read it. An index with no item (for example -1)
				// leaves the display and index unchanged.
				mTrackIndex = trackIndex;

				int duration = 0;
				String title = audioItem.title;
				String dateText = "";
				String artistText = "";
				String description = audioItem.description;
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					// Parsed dates are shown relative to now, at minute resolution with
					// abbreviated units. Unparseable dates are shown as the raw string.
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = audioItem.date;
				}
		
				// Title
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				
				// Track info
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (mTrackIndex != -1 && mPlaylist != null)
				{
					// x_of_y is 1-based for display, so index 0 in a 12-item playlist is shown
					// with 1 and 12.
					String trackDisplay = getString(R.string.x_of_y, mTrackIndex + 1, mPlaylist.size());
					if (trackText != null)
					{
						trackText.setText(trackDisplay);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				// Date
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
		
				// Description
				TextView textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? description : getString(R.string.no_description));
				
				// Artist
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Update the status text
				updateStatusFor(audioItem.uri);

				// If this track is not downloading, hide the download progress
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Restore the seek position
				restoreSeekPosition(audioItem.uri);

				// Get the track duration so it can be shown at the bottom right corner of the progress slider
				duration = audioItem.duration;
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(duration));
		
					if (getSeekBar() != null)
						mSeekBar.setMax(duration * 1000);
				}
		
				// Set the go to current menu item visibility
				updateGotoCurrentItem();

				// Set the download button visibility
				updateMenuItems();

				// Runs last, so the buttons and status reflect the service after the track and
				// menus are updated.
				syncPlaybackState();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, mAnalyticsId)).append(")");
			}
		}
	}

	// Updates the main music controls, including buttons and status text based on the service's play state
	private void syncPlaybackState()
	{
		if (mAudioService != null)
		{
			updatePlayPauseButtons(mAudioService.isPlaying());
	
			CacheItem.CacheState status;
			AudioService.PlaybackState playbackState = mAudioService.getState();	
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				// A cache state such as DOWNLOADING takes precedence over the PLAYING default.
				status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				status = CacheItem.CacheState.PAUSED;
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(mTrackIndex);
					if (item != null && item.isDownloadable() && (mAudioCacheService == null || !mAudioCacheService.isAvailable(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
				return;
			}
			else
				return;
	
			setStatusFromCache(status);
		}
	}

	// Updates the play and pause buttons based on the specified play state
	private void updatePlayPauseButtons(boolean playing)
	{
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mButtonsView == null)
			mButtonsView = findViewById(R.id.buttons);
		if (mButtonsView != null)
			mButtonsView.setOnClickListener(playing ? mPauseClickListener : mPlayClickListener);
		if (mPlayButton != null)
			mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (mPauseButton != null)
			mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// Given a playmode, play the current track
	private void playTrack(PlayMode playMode)
	{
		if (mPlaylist == null || !mPlaylist.isValidIndex(mTrackIndex))
			return;

		// Make sure the audio service uses this activity's playlist
		if (mAudioService != null)
		{
			// The service is pointed at this playlist before the PLAY intent, so TRACK_INDEX is
			// resolved against it.
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 2;
			mAudioService.setActive(true);
		}

		AudioItem item = mPlaylist.getItem(mTrackIndex);
		if (item != null)
		{
			if (item.isLocalFile())
			{
				// Play the item directly, resuming from the current seek position
				Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", mTrackIndex);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
				// Playback starts from the seek bar position in milliseconds. The value is also
				// saved, so a failed start resumes there instead of at zero.
				int seekTo = getSeekProgress();
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);

				// Ensure the current progress is saved to cache so if the audio playback fails for whatever reason, it doesn't start playback at the beginning of the track.
				if (mAudioCacheService != null)
					mAudioCacheService.setProgress(item.uri, seekTo);
					
				setStatusFromCache(CacheItem.CacheState.PLAYING);
				
				startAudioService(intent);
			}
			else if (!item.isLiveStream() && item.isDownloadable())
			{
				if (mAudioCacheService != null)
				{
					if (mAudioCacheService.isAvailable(item.uri))
					{
						// The item is in the cache as far as the cache service is concerned
						Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", mTrackIndex);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekProgress();
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);

						// Ensure the current progress is saved to cache so if the audio playback fails for whatever reason, it doesn't start playback at the beginning of the track.
						mAudioCacheService.setProgress(item.uri, seekTo);
	
						// Determine status text based on whether or not the service is already streaming this item
						CacheItem.CacheState status = mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						setStatusFromCache(status);

						startAudioService(intent);
					}
					else
					{
						if (playMode == PlayMode.STREAM)
						{
							// Stream the item using the audio service
							Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", mTrackIndex);
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);

							// Ensure the current progress is saved to cache so if the audio playback fails for whatever reason, it doesn't start playback at the beginning of the track.
							mAudioCacheService.setProgress(item.uri, seekTo);

							// Determine status text based on whether or not the service is already playing this item locally
							CacheItem.CacheState status = mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							setStatusFromCache(status);

							startAudioService(intent);
						}
						else
						{
							// Download the item so it can be played from local storage
							if (isDownloadable(item.uri))
							{
								String url = item.uri;
								if (url != null && url.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// Save the current progress to the audio cache before downloading
										mAudioCacheService.setProgress(item.uri, getSeekProgress());
										
										// Start downloading the specified url
										if (!mAudioCacheService.download(url, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								// Downloadable or not, no PLAY intent is sent on this path.
								return;
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Update the seekbar so it follows the audio file
	private void updateSeekBar()
	{
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar == null || mAudioService == null)
			return;

		boolean currentEpisode = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mTrackIndex;
		if (mAudioService.isPrepared() && currentEpisode)
		{
			int total = mAudioService.getDuration();
			// The service duration is already in milliseconds. It replaces the seconds × 1000
			// estimate that showTrack set from the item.
			mSeekBar.setMax(total);

			int progress = mAudioService.getPosition();
			if (progress > 0)
			{
				mSeekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
			else
			{
				mSeekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			total = mAudioService.getDuration();
			setTotalTimeText(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");

			// Update every second
			if (mAudioService.isPlaying())
				mSeekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// Set the progress bar based on the audio cache service's saved progress for the current item if it has one
			AudioItem audioItem = null;
			if (mPlaylist != null)
				audioItem = mPlaylist.getItem(mTrackIndex);
			if (mAudioCacheService != null && audioItem != null)
			{
				int progress = mAudioCacheService.getProgress(audioItem.uri);
				if (progress > 0)
				{
					mSeekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
				else
				{
					mSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
				mSeekBar.setProgress(0);
		}
		
		// Set on seek bar change listener
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// setProgress calls made by this class also reach this listener, so only user
				// drags are acted on. Otherwise every position update would seek the service back
				// to the position it just reported.
				if (fromUser && mAudioService != null)
				{
					boolean currentFile = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mTrackIndex;
					// The service is only told to seek when the displayed track is the one it has
					// loaded. Otherwise only the saved position changes, and playTrack later sends
					// it as SEEK_TO.
					if (currentFile)
						mAudioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));

					// Save the new position for the displayed track in the audio cache
					if (mAudioCacheService != null)
						mAudioCacheService.setProgress(getCurrentUrl(), progress);
				}	
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Determine whether the play/pause buttons should be visible or not based on whether the current track is playing
		updatePlayPauseButtons(mAudioService.isPlaying() && currentEpisode);
	}
	
	// Start the audio service using the specified intent
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!mServiceBound)
		{
			mServiceBinding = true;
			bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	private ServiceConnection mAudioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// A null service leaves mServiceBound false, and every later call treats the service
			// as absent.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (null == mAudioService)
				return;

			mServiceBound = true;

			// Update the seekbar relative to the current position of the service
			updateSeekBar();

			// If a playlist was loaded, associate it with the audio service otherwise, get the playlist associated with the audio service and show the current track
			if (mPlaylist != null)
			{
				// If the audio service has a playlist tied to it, check if it's the same playlist, if it is, update the selected playlist to reference the audio service playlist
				Playlist playlist = mAudioService.getPlaylist();
				// If the service has no playlist or an empty one, it takes this screen's playlist.
				// Player type 2 is the value that STATE_CHANGED broadcasts are checked against.
				if (playlist == null || playlist.size() == 0)
				{
					// Associate the audio service with the playlist for this activity in preparation for future playback
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 2;
				}
				else
				{
					// When both refer to the same playlist, the service's instance is used, so its
					// current index and state are the ones this screen reads.
					if (mPlaylist.isSamePlaylist(playlist))
						mPlaylist = playlist;
					else if (playlist.state == AudioService.PlaybackState.Preparing || playlist.state == AudioService.PlaybackState.Playing || playlist.state == AudioService.PlaybackState.Paused)
					{
						// Another playlist is in use, leave it alone
					}
					else
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 2;
					}
				}

				// Menu visibility depends on whether this playlist is the active one, which may
				// just have changed.
				supportInvalidateOptionsMenu();

				if (mAudioService != null)
				{
					// If the displayed track is paused in the service, update the time display
					if (mPlaylist.getCurrentIndex() == mTrackIndex && mAudioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = mPlaylist.getCurrentItem();
						if (item != null && item.isSameAs(mAudioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else
			{
				Playlist playlist = mAudioService.getPlaylist();
				// With no playlist of its own, this screen adopts the service's playlist only when
				// the player type is 2 and the playlist names this activity's class or id.
				if (playlist != null && playlist.size() > 0 && mAudioService.getPlayerType() == 2)
				{
					String currentActivityName = Podcast31243_Episode.this.getClass().getName();
					if (currentActivityName.equals(playlist.activityClassName) || currentActivityName.contains(playlist.classNameFragment))
					{
						// The playlist passed, use it to display the correct information
						mPlaylist = playlist;
						showTrack(mPlaylist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mServiceBound = false;
			mAudioService = null;
		}
	};

	// Handle events from the Audio Cache Service
	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder componentService)
		{
			// mCacheBound is set even when no service came back; onStop then still unbinds.
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) componentService).serviceReference.get();
			mCacheBound = true;
			if (mAudioCacheService != null)
			{
				// The shared cache file is selected first, then this podcast's own file is merged
				// into it. The same two names are matched in the LOADED broadcast.
				mAudioCacheService.selectCache("audio_cache.dat");
				mAudioCacheService.requestMerge("Podcast31243_cache.dat");

				// Make sure this item shows up in the cache
				if (mPlaylist != null)
				{
					AudioItem item = mPlaylist.getItem(mTrackIndex);
					if (item != null)
					{
						updateStatusFor(item.uri);

						// If the audio service is bound, and the current item is playing, don't restore the seek position
						boolean restorePosition = mAudioService == null;
						if (mAudioService != null)
						{
							boolean currentTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mTrackIndex;
							restorePosition = !currentTrack;
						}
						if (restorePosition)
							restoreSeekPosition(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mCacheBound = false;
			mAudioCacheService = null;
		}
	};

	//// **** Status blinking code

	// Stop blinking the current time view
	private void stopBlinking()
	{
		if (mBlinkTimer != null)
			mBlinkTimer.stop();
	}

	// Start blinking the current time view
	private void startBlinking()
	{
		// Blinking needs mCurrentTimeText, which is resolved lazily by setCurrentTimeText.
		if (mBlinkTimer != null && mCurrentTimeText != null)
		{
			mBlinkTimer.start();
			mCurrentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the time text. INVISIBLE keeps its space, so the controls row does not
	 * shift.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {		
		@Override
		public void run()
		{
			// If the current time text is supposed to be visible, show it, otherwise, hide it
			if (mCurrentTimeText != null)
			{
				mCurrentTimeText.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});
	
	//// **** Audio service receiver
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				final int type = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				// Any broadcast for another player type, another playlist position or a different
				// item makes this screen look stopped. This keeps one episode's state from showing
				// on another.
				if (type != 2 || mPlaylist == null || audioItem == null || mPlaylist.getCurrentIndex() != mTrackIndex || !audioItem.isSameAs(mPlaylist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
					return;
				}

				// stateName must be the exact name of a PlaybackState constant. valueOf throws for
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

				CacheItem.CacheState status;
				if (state == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					startBlinking();
					status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING);
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					stopBlinking();
					status = CacheItem.CacheState.PAUSED;
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					startBlinking();
					status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED);
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					startBlinking();
					if (mPlaylist != null)
					{
						AudioItem item = mPlaylist.getItem(mTrackIndex);
						if (item != null && item.isDownloadable() && (mAudioCacheService == null || !mAudioCacheService.isAvailable(item.uri)))
							setStatusText(getString(R.string.buffering));
					}
					return;
				}
				else
					return;

				setStatusFromCache(status);

				// "Go to current" is re-evaluated only when playback starts.
				if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					updateGotoCurrentItem();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
			{
				final String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (isCurrentFile(file))
				{
					int progress = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						mSeekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					
					// Save the new position for this file in the audio cache
					if (mAudioCacheService != null)
						mAudioCacheService.setProgress(file, progress);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text changes are not shown here
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing index (-1) resolves to no item, so showTrack ignores it.
				final int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				if (trackIndex != mTrackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
			{
				if (mAudioService != null)
				{
					CacheItem.CacheState status = CacheItem.CacheState.ERROR;
					setStatusFromCache(status);
				}
			}
		}	
	}
	
	/**
	 * STOPPED and READY show an empty status; every other state shows its label.
	 */
	private void setStatusFromCache(CacheItem.CacheState status)
	{
		if (mStatusText == null)
			mStatusText = (TextView) findViewById(R.id.status_text);
		if (mStatusText != null)
		{
			// Stopped and ready states show no status text
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				mStatusText.setText(status.getLabel(this));
			else
				mStatusText.setText("");
		}
	}

	// Adds a single menu item if it is not already present in the specified menu
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId)
	{
		MenuItem menuItem = menu.findItem(menuId);
		if (menuItem == null)
			menu.add(0, menuId, 0, stringId);
	}

	// Hide the download progress bar
	private void hideDownloadProgress()
	{
		if (mDownloadProgress == null)
			mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (mDownloadProgress != null)
			mDownloadProgress.setVisibility(View.GONE);
	}

	//// **** File downloader receiver
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					long progress = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// no bar.
					if (total > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Also show and update the progress bar
						int progressInt = TimeFormatter.toProgressUnits(progress);
						int max = TimeFormatter.toProgressUnits(total);
						if (mDownloadProgress == null)
							mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (mDownloadProgress != null)
						{
							mDownloadProgress.setMax(max);
							mDownloadProgress.setProgress(progressInt);
							// The bar hides once progress reaches max.
							mDownloadProgress.setVisibility(progressInt < max ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					setStatusFromCache(status);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
					{
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						setStatusFromCache(status);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}	
	}

	//// **** Audio cache service receiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31243_cache.dat")))
					updateMenuItems();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
					updateMenuItems();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					hideDownloadProgress();
					updateMenuItems();
	
					// Show the downloaded status
					CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
					setStatusFromCache(status);
	
					// Record the downloaded status, along with the current position if known
					if (mAudioCacheService != null && mPlaylist != null)
					{
						// -1 marks the position as unknown unless the service plays this track; then
						// only the status is recorded.
						int progress = -1;
						if (isCurrentTrackPlaying())
							progress = mAudioService.getPosition();
						if (progress != -1)
							mAudioCacheService.setProgressAndStatus(url, progress, CacheItem.CacheState.DOWNLOADED);
						else
							mAudioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					
					// Restore the previous status once the notice has been seen
					if (mHandler != null)
					{
						// The deleted notice stays for 4500 ms before the status is recomputed
						// from the service and cache.
						final int delay = 4500;
						mHandler.postDelayed(new Runnable(){

							@Override
							public void run()
							{
								if (mAudioService != null)
								{
									if (mAudioService.isPlaying())
										setStatusFromCache(CacheItem.CacheState.PLAYING);
									else if (mAudioService.isPaused())
										setStatusFromCache(CacheItem.CacheState.PAUSED);
									else if (mAudioCacheService != null)
										setStatusFromCache(mAudioCacheService.getStatus(getCurrentUrl()));
								}
								else if (mAudioCacheService != null)
									setStatusFromCache(mAudioCacheService.getStatus(getCurrentUrl()));
								updateMenuItems();
							}
						}, delay);
					}

					Toast.makeText(Podcast31243_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					setStatusFromCache(status);
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
					{
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						setStatusFromCache(status);
					}
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentUrl()))
				{
					String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (statusName != null)
					{
						// statusName must name a CacheState constant exactly, or valueOf throws.
						// Null is filtered just above.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						
						setStatusFromCache(status);

						updateMenuItems();
					}
				}
			}
		}	
	}

	// Return the current seek bar progress
	private int getSeekProgress()
	{
		return getSeekBar() != null ? mSeekBar.getProgress() : 0;
	}
	
	// Pause the current playlist if it is active and the current item is playing
	private void pausePlayback()
	{
		// The PAUSED status is stored before PAUSE is sent, so the cache shows it even before the
		// service broadcasts its new state.
		if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mTrackIndex)
		{
			// Set the status text to paused to guarantee its set
			if (mAudioCacheService != null)
				mAudioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	// Update the current time progress bar
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (mSeekBar == null || mAudioService == null)
				return;

			if (mAudioService.isPlaying() || mAudioService.isPaused())
			{
				boolean currentFile = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mTrackIndex;
				if (currentFile)
				{
					int progress = mAudioService.getPosition();
					if (progress > 0)
					{
						mSeekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Update every second
				if (mAudioService.isPlaying())
					mSeekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
