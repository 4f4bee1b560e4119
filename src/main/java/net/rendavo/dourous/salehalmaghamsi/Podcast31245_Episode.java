/*
 * Shows one podcast episode from a shared playlist, plays it through a bound AudioService and
 * tracks its download through a bound AudioCacheService. onStart loads the playlist, shows the
 * episode, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services, unregisters the receivers and drops the cached views. showEpisode
 * sets trackIndex and fills the text views, seek bar and status. The service connections,
 * receivers and a one-second seek-bar runnable keep the play/pause buttons, seek bar, status text
 * and download menu items in step with the services. Playback starts with PLAY intents that carry
 * the track index, player type 2 and the seek bar's position, and positions are written back to
 * the cache so a reopened episode resumes from them.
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

public class Podcast31245_Episode extends AndromoActivity
{

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not looked up yet. onCreate fills it through ResourceLookup, and showEpisode reads
	 * the name back from it.
	 */
	int resourceId = -1;
	
	/**
	 * Gates the download, cancel and delete options-menu items in onPrepareOptionsMenu and the two
	 * download entries in the context menu; it is static, so every instance shares it.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Read and then flipped by the blink runnable on each tick, so successive ticks alternate the
	 * current-time text between visible and invisible.
	 */
	private boolean blinkVisible;

	/**
	 * Episodes shown by this screen. When the audio service already holds an equal playlist,
	 * onServiceConnected swaps this for the service's own instance, so its current index and state
	 * then follow the service.
	 */
	private Playlist playlist;

	/**
	 * Index into playlist of the episode on screen; -1 means none. showEpisode sets it only for an
	 * index whose item exists, and onCreate restores it from saved state.
	 */
	private int trackIndex = -1;

	/**
	 * True only between a successful onServiceConnected and onServiceDisconnected or onStop;
	 * audioService is non-null while it holds.
	 */
	private boolean serviceBound;

	private AudioService audioService;

	private boolean showShareAction = false;

	/**
	 * Set when the cache bind is requested, so onStart does not bind twice while the connection
	 * callback is still pending; onStop clears it together with cacheBound.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Decides what the play button does for a downloadable remote episode that is not cached:
	 * stream it or download it. onStart reloads it from PodcastPreferences each time.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Tint for the play and pause icons and the time, status, track and date texts.
	 * applyToolbarColor overwrites it from the swatch or the toolbar theme.
	 */
	private int textColor = 0xdfffffff;

	// Toggles the current time text on every tick so it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// The null check is needed because currentTimeText is only looked up lazily by
		// setCurrentTime, so a tick can come before the view is known.
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set when a bind to AudioService is requested and cleared in onStop, so onStart does not
	 * issue a second bind while one is outstanding.
	 */
	private boolean audioBindPending;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
	 * null field means that receiver is not registered.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Menu items captured in onCreateOptionsMenu so visibility can be toggled later. They stay
	 * null until the options menu is built, so every user checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;

	/**
	 * Created with the activity on the main thread; used only to post the delayed status refresh
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeText;
	private TextView totalTimeText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;


	/**
	 * Starts playback of the shown episode with the preferred playMode. It is set on the play
	 * button and, while not playing, on the buttons container.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Binding happens in onStart and in startPlaybackService. On connect, the activity's playlist
	 * is reconciled with whatever the service is already playing before the UI is refreshed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder only holds a reference to the service; if it has already been cleared the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			updateSeekBar();

			// With a playlist of our own there are three cases: the service has none, it has an
			// equal one, or it has a different one.
			if (playlist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service takes our playlist and is marked as player type 2, the type
				// this screen sends with every intent and checks in STATE_CHANGED.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// From here on `playlist` is the service's own instance, so its
					// getCurrentIndex() and state follow the service.
					playlist = serviceList;
				}
				else
				{
					// A different playlist is replaced only when the service is not preparing,
					// playing or paused, so playback started elsewhere is not cut off just by
					// opening this screen.
					if (serviceList.state != AudioService.PlaybackState.Preparing
							&& serviceList.state != AudioService.PlaybackState.Playing
							&& serviceList.state != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the go-to-current-track item is re-evaluated
				// against the now-known service playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, blinking is stopped so the paused
				// time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Without a playlist, the service's list is adopted only if it is non-empty, comes
				// from player type 2 and names this activity class, either exactly or through its
				// class-name fragment; the service's current track is then shown.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0
						&& audioService.getPlayerType() == 2)
				{
					String currentClassName = Podcast31245_Episode.this.getClass().getName();
					if (currentClassName.equals(serviceList.activityClassName)
							|| currentClassName.contains(serviceList.classNameFragment))
					{
						playlist = serviceList;
						showEpisode(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service process goes away unexpectedly; clearing audioService makes
		// every later use fall back to the not-bound branches.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Bound in onStart after the cache service is also started. cacheBound is set even when the
	 * reference is already cleared, so onStop still unbinds.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Selects the shared cache file and asks for this podcast's own cache file to be
				// merged into it; onStart repeats the same pair when the service is already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge("Podcast31245_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean isPlaying = false;
						// The shown track counts as playing when the service holds an equal
						// playlist and its current index is trackIndex; then the live position is
						// kept rather than overwritten by the stored one.
						if (audioService != null)
						{
							isPlaying = playlist.isSamePlaylist(
									audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
						}
						if (!isPlaying)
						{
							restoreSeekPosition(item.uri);
						}
					}
					// Runs after the status is shown, so the download, cancel and delete items
					// reflect the now-bound cache.
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * Refreshes the seek bar and current time from the service, then reschedules itself after 1000
	 * ms only while the service is playing. Pausing or stopping ends the loop; updateSeekBar
	 * restarts it.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
					// The service may be playing another track or playlist; then the bar is left
					// alone but the loop still continues while it plays.
					if (isCurrentTrack)
					{
						int position = audioService.getPosition();
						// A position of zero or less shows as "0:00" with the bar at its start.
						if(position > 0)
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
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up only when the field is empty; onStop clears the field, so the first call
	 * after a restart looks it up again.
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
	 * Type and title strings are reported to the base class for analytics; the title is the
	 * podcast's activity title resource.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast31245_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Whether the up navigation target exists is decided by the shared checker for the
		// "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens, read from the activity_000_classes array
		// resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31245_activity_title);

		// Inflates the episode controls into the music_controls stub. NO_ID leaves the inflated
		// root with its own id from the layout rather than one forced by the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already known, gets its click listener, and is
		// registered for the context menu so a long press opens onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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
			registerForContextMenu(buttonsView);

		// Looked up once per instance; the id is later turned back into a name in showEpisode.
		if(resourceId == -1)
		{
			resourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31245");
		}
		
		// Restores the index saved under "Track" by onSaveInstanceState. The playlist itself is
		// loaded in onStart, which then shows the episode at this index.
		if (bundle != null)
		{
			trackIndex = bundle.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showEpisode(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int specifiedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast31245_PlaylistManager.getCurrentPlaylist();

				showEpisode(specifiedTrackIndex);
			}
		}

		// Loads an ad into the content ad container; onDelayedAdLoad repeats the same call.
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the episode menu and keeps references to the items whose visibility depends on
	 * playback and cache state. The share item is shown as an action with a share icon only when
	 * showShareAction is set; otherwise it is removed from the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflater and menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared, including after
	 * supportInvalidateOptionsMenu. Example: the service plays index 3 of the same playlist while
	 * index 5 is shown, so go-to-current-track becomes visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(
						audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download shows for a downloadable, uncached episode whose status allows a download;
		// cancel for one that is queued or downloading; delete for a downloadable episode already
		// in the cache. All three hide when downloads are off or the cache or playlist is missing.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable();
			downloadable = downloadable
					&& !audioCacheService.isAvailable(uri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable
						&& isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				boolean canDelete = item != null && item.isDownloadable();
				canDelete = canDelete && audioCacheService.isAvailable(getCurrentFile());
				deleteItem.setVisible(canDelete);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Items handled here return true; other ids fall through to the base class.
		switch (menuItem.getItemId())
		{
		case R.id.preferences:
		{
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			return true;
		}
		case R.id.share:
		{
			// Builds "title (author, source, date) uri", dropping missing parts. Example: author
			// and date set, source empty, gives "title (author, date) uri"; none of the three
			// gives "title uri". Without a playlist, the activity title is shared instead.
			String shareMessage = "";

			String activityTitle = this.getTitle().toString();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String subject = audioItem.title;

					String author = audioItem.artist;
					String source = audioItem.album;
					String pubDate = audioItem.date;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasSource = source != null && source.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;

					if (hasAuthor || hasSource || hasDate)
					{
						subject += " (";
						if (hasAuthor)
						{
							subject += author;
							if (hasSource)
								subject += ", " + source;
							if (hasDate)
							{
								// An unparseable date is left out rather than shown raw.
								Date date = DateParser.parse(pubDate);
								if (date != null)
									subject += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasSource)
						{
							subject += source;
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									subject += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							if (date != null)
								subject += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						subject += ")";
					}

					subject += " ";
					subject += audioItem.uri;

					shareMessage = subject;
				}
			}
			else
			{
				shareMessage = activityTitle;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The built text is wrapped by the listening_to string and sent as plain text through
			// the system share chooser.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
			startActivity(shareIntent);
			return true;
		}
		case R.id.stop:
		{
			// Stop goes through a STOP intent to the service, and only when the service holds this
			// screen's playlist.
			if (isPlaylistActive())
			{
				Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			return true;
		}
		case R.id.rewind:
		{
			if (isPlaylistActive())
			{
				// Seeks the service to the start and clears the stored progress of the playlist's
				// current item, which is the service's track. The seek bar is reset only when that
				// track is the one on screen.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null)
					{
							audioCacheService.setProgress(item.uri, 0);
					}
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case R.id.download:
		{
			// A bound cache is called directly; otherwise the same download is requested by
			// starting the cache service with the URI and autoplay off.
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFile(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						getCurrentFile());
				downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		}
		case R.id.cancel_download:
		{
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case R.id.delete:
		{
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(getCurrentFile());
			}
			else
			{
				Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		}
		case R.id.goto_current_track:
		{
			// go-to-current-track shows the service's current episode, or toasts why it cannot: no
			// current track, or no playlist.
			int message = 0;
			if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
				{
					showEpisode(currentIndex);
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
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
			return true;
		}
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Builds a context menu for the play and pause buttons and the buttons container. Action ids
	 * 11 to 19 match the cases in onContextItemSelected, and entries are offered only while both
	 * the cache and a playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null
					&& item.isDownloadable();
			boolean inCache = audioCacheService.isAvailable(getCurrentFile());
			
			// An episode that cannot be downloaded or is already cached gets only playback
			// entries: play unless it is playing, pause while it plays, stop while it plays or is
			// paused.
			if (!downloadable || inCache)
			{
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
			else
			{
				// An uncached downloadable episode gets download entries when allowed, cancel when
				// queued or downloading, and a stream entry.
				if (downloadsEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentFile();
				boolean queued = false;
				if (audioCacheService != null)
				{
					// Stream is offered when the cache status is none of STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED.
					queued = audioCacheService.getStatus(uri) != CacheItem.CacheState.STREAMING
							&& audioCacheService.getStatus(uri) != CacheItem.CacheState.DOWNLOADING
							&& audioCacheService.getStatus(uri) != CacheItem.CacheState.DOWNLOADED
							&& audioCacheService.getStatus(uri) != CacheItem.CacheState.PLAYING
							&& audioCacheService.getStatus(uri) != CacheItem.CacheState.PAUSED;
				}
				if (queued)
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
			// Rewind is offered only after the bar has moved past zero; delete only when the file
			// is in the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an entry only if its id is not in the menu yet, so the branches above can ask for the
	 * same id without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int actionId, int titleId)
	{
		MenuItem item = menu.findItem(actionId);
		if (item == null)
		{
			menu.add(Menu.NONE, actionId, Menu.NONE, titleId);
		}
	}

	/**
	 * Cases that break fall through to the analytics call and return true; the other cases return
	 * true directly, and unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
		case 14:
		{
			startPlayback(PlayMode.STREAM);
			break;
		}
		case 11:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					// A fresh id from IdGenerator is passed with the playlist, track and title to
					// build the autoplay PendingIntent. The intent is handed to the cache service
					// directly when bound, or as an extra on a DOWNLOAD intent otherwise.
					int randomNumber = IdGenerator.nextId();
					PendingIntent autoPlayIntent = Podcast31245.buildDownloadIntent(
							this, playlist, trackIndex,
							audioItem.title,
							randomNumber);

					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFile(), false, true,
								autoPlayIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
								getCurrentFile());
						downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex; nothing is started.
			return true;
		}
		case 12:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFile(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						getCurrentFile());
				downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 15:
			startPlayback(playMode);
			break;
		case 16:
		{
			// Pause is sent only when the service holds this playlist at the shown track.
			if (isPlayingCurrentTrack())
			{
				pausePlayback();
			}
			return true;
		}
		case 17:
		{
			if (isPlaylistActive())
			{
				Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			return true;
		}
		case 18:
		{
			// Same rewind as the options menu: the service seeks to 0 and the stored progress of
			// its current item is cleared.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem index = playlist.getCurrentItem();
					if (index != null)
						audioCacheService.setProgress(index.uri, 0);
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					if (isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		case 19:
		{
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(getCurrentFile());
			}
			else
			{
				Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Order matters: the playlist and episode are set first, then play mode, then the bindings and
	 * receivers, and finally updateSeekBar, which works with whatever services are already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the podcast's playlist manager. A saved trackIndex wins over the
		// launching intent's TRACK_INDEX extra, and -1 from either leaves the screen empty.
		if (playlist == null)
		{
			playlist = Podcast31245_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showEpisode(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showEpisode(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent carrying player type 2; BIND_AUTO_CREATE creates the service
		// if it is not running. The pending flag stops a second bind until onStop resets it.
		if (!serviceBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent startIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Podcast31245_cache.dat");
		}
		// Each receiver is registered once with the local broadcast manager, for actions the audio
		// service, the file downloader and the cache service broadcast.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderFilter = new IntentFilter();
			fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						fileDownloaderFilter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter();
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
						audioCacheFilter);
			}
		}
		// Shows the stored or live position at once instead of waiting for a broadcast.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is asked to save before its reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding resets both the bound and pending flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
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
		// Cached views are dropped so they are looked up again after the next start.
		statusText = null;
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
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A new launch intent replaces the stored one, adopts the manager's current playlist when
	 * there is one, and shows its TRACK_INDEX. Without a valid index the shown episode stays;
	 * showEpisode also sets the trackIndex field, which this local shadows.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast31245_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showEpisode(trackIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);
	}

	/**
	 * swatchColor -1 means no swatch, so the backgrounds keep their colour; the text colour is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(bodyTextColor);
	}

	/**
	 * -1 takes the colour from the toolbar_theme attribute; if that attribute resolves to 0, the
	 * previous textColor stays. The colour then tints the play and pause images and the current
	 * time, status, total time, track and date texts.
	 */
	private void applyToolbarColor(int requestedTextColor)
	{
		int textColor = requestedTextColor;
		if (textColor == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (theme != 0)
			{
				int res = ThemeUtils.createThemedContext(this, theme);
				this.textColor = ThemeUtils.resolveColor(res);
			}
		}
		else
		{
			this.textColor = textColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textElement;
		textElement = (TextView) findViewById(R.id.time_current);
		if (textElement != null)
			textElement.setTextColor(this.textColor);
		textElement = (TextView) findViewById(R.id.status_text);
		if (textElement != null)
			textElement.setTextColor(this.textColor);
		textElement = (TextView) findViewById(R.id.time_total);
		if (textElement != null)
			textElement.setTextColor(this.textColor);
		textElement = (TextView) findViewById(R.id.track_text);
		if (textElement != null)
			textElement.setTextColor(this.textColor);
		textElement = (TextView) findViewById(R.id.date_text);
		if (textElement != null)
			textElement.setTextColor(this.textColor);
	}

	/**
	 * Saved under "Track" and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Starts the service first so playback does not depend on this screen's binding. If not bound
	 * yet, binding triggers onServiceConnected, which refreshes the seek bar; otherwise the seek
	 * bar is refreshed here.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			audioBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid for the playlist. Local files always play; a
	 * downloadable remote episode that is not a live stream plays from the cache, streams, or
	 * starts a download; other items start nothing here.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service gets this playlist and is made active before the PLAY intent, so the
			// intent's TRACK_INDEX points into this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			// Every PLAY intent below carries the track index, player type 2 and the seek bar's
			// position in milliseconds under SEEK_TO.
			AudioItem playMediaItem = playlist.getItem(trackIndex);
			if (playMediaItem != null)
			{
				if (playMediaItem.isLocalFile())
				{
					Intent streamIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
					streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
					// The start position is the seek bar's current progress in milliseconds. It is
					// also stored in the cache when it is bound, so reopening the episode resumes there.
					int progress = getSeekPosition();
					streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
					if (audioCacheService != null)
						audioCacheService.setProgress(playMediaItem.uri, progress);
					showCacheStatus(CacheItem.CacheState.PLAYING);

					startPlaybackService(streamIntent);
				}
				else if (!playMediaItem.isLiveStream() && playMediaItem.isDownloadable())
				{
					if (audioCacheService != null)
					{
						String cacheUri = playMediaItem.uri;
						// A cached copy plays with the same PLAY intent, and the start position is
						// also stored in the cache.
						if (audioCacheService.isAvailable(cacheUri))
						{
							Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
							playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
							audioCacheService.setProgress(playMediaItem.uri, progress);

							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isLocalPlayback() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);

							startPlaybackService(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							Intent streamIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
							streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
							streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							streamIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
							audioCacheService.setProgress(playMediaItem.uri, progress);

							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.CacheState.PLAYING
											: CacheItem.CacheState.STREAMING);
							startPlaybackService(streamIntent);
						}
						else
						{
							if (canDownload(cacheUri))
							{
								if (cacheUri != null && cacheUri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										int progress = getSeekPosition();
										audioCacheService.setProgress(playMediaItem.uri, progress);
										boolean started = audioCacheService.download(cacheUri, true);
										if (!started)
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG)
													.show();
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// No bound cache means a remote downloadable episode cannot be handled, so
						// the user sees an error toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this playlist and track; the cache status is set to
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		boolean isPlaylistActive = audioService != null && playlist != null && playlist.isSamePlaylist(
				audioService.getPlaylist());
		boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
		if (isCurrentTrack)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts, ignoring any whose FROM_URI
	 * is empty or is not the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long downloadedBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
					// With a known total, the bar shows progress and the status shows the
					// downloaded-of-total text; with total 0 only the downloaded size is shown.
					if (totalBytes > 0)
					{
						String ss = context.getString(R.string.downloading_x_of_y_bytesize);
						ss = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes,
								ss);
						showStatusMessage(ss);

						// ProgressBar takes ints, so both byte counts go through the same
						// toProgressUnits conversion before use as max and progress.
						int downloaded = TimeFormatter.toProgressUnits(downloadedBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(downloaded);
							// The bar hides itself once downloaded units reach total.
							downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String ss = context.getString(R.string.downloading_x_bytesize);
						ss = TimeFormatter.formatProgress(context, downloadedBytes, ss);
						showStatusMessage(ss);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// A non-empty error message is shown inside the error_message string;
					// otherwise the generic ERROR status label is shown.
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status text and download menu items in step with cache events for the shown
	 * episode. LOADED is matched against the two cache file names this screen selects and merges.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (cacheFile != null)
				{
					boolean isThisCache = cacheFile.equals("audio_cache.dat")
							|| cacheFile.equals("Podcast31245_cache.dat");
					if (isThisCache)
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// Once downloaded, the cache records the DOWNLOADED status, together with the
					// live position when the service is on this track.
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// -1 means no audio service on this track; then only the status is stored, without
						// a position.
						int position = -1;
						if (isPlayingCurrentTrack())
						{
							position = audioService.getPosition();
						}
						if (position != -1)
						{
							audioCacheService.setProgressAndStatus(fromUri, position,
									CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					showStatusMessage(context.getString(R.string.status_deleted));
					// Shows "deleted" for 4500 ms, then restores the status from the service
					// (playing or paused) or else from the cache, and refreshes the menu items.
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					CharSequence text = context.getString(R.string.downloaded_file_deleted);
					int duration = Toast.LENGTH_LONG;
					Toast.makeText(Podcast31245_Episode.this, text, duration).show();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file under FILE rather than FROM_URI.
				String cacheFile = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile()))
				{
					String statusStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (statusStr != null)
					{
						// valueOf throws IllegalArgumentException for any string that is not a
						// CacheState constant name.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label. Shares
	 * statusText with showStatusMessage, so whichever runs last wins.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Mirrors audio service broadcasts onto the screen. STATE_CHANGED applies the new state only
	 * when it is for player type 2, the playlist's current index is the shown track and the
	 * broadcast item is the same item; every other case resets to the idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				AudioItem updatedItem = (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				if (playerType == 2
						&& playlist != null && updatedItem != null)
				{
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (updatedItem.isSameAs(playlist.getCurrentItem()))
						{
							AudioService.PlaybackState playbackState = AudioService.PlaybackState
									.valueOf(state);
							updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
							if (playbackState == AudioService.PlaybackState.Playing)
							{
								updateSeekBar();
								startBlink();
								// While playing, any non-NONE cache status such as STREAMING is
								// shown; without one, PLAYING is.
								showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
							}
							else if (playbackState == AudioService.PlaybackState.Paused)
							{
								stopBlink();
								showCacheStatus(CacheItem.CacheState.PAUSED);
							}
							else if (playbackState == AudioService.PlaybackState.Stopped)
							{
								resetSeekBar();
								startBlink();
								showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
							}
							else if (playbackState == AudioService.PlaybackState.Preparing)
							{
								startBlink();
								if (playlist != null)
								{
									AudioItem item = playlist.getItem(trackIndex);
									// "Buffering" is shown only for a downloadable episode that is
									// not in the cache, since a cached or local file needs no
									// network.
									if (item != null && item.isDownloadable() && !(audioCacheService != null
											&& audioCacheService.isAvailable(item.uri)))
									{
										showStatusMessage(getString(R.string.buffering));
									}
								}
							}
							// Entering Playing may change which track is current, so the
							// go-to-current-track item is rechecked.
							if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
							{
								updateGotoCurrentTrackItem();
							}
						}
						else
						{
							resetSeekBar();
							updatePlayPauseButtons(false);
							startBlink();
						}
					}
					else
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlink();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Matches by file URI rather than index, so a position for another episode is
				// ignored; a matching position also becomes the stored progress.
				String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if(isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if(seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file,seekPosition);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track only while it plays this playlist; -1 is
				// passed to showEpisode, which ignores it when getItem returns no item.
				int currentIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				if (currentIndex != trackIndex && isPlaylistActive())
				{
					showEpisode(currentIndex);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound, as the ERROR cache status label.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private void resetSeekBar()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * Exactly one of play and pause is visible; the container's click listener toggles with them,
	 * so tapping it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Always looks the seek bar up again. With the service prepared on this track, the bar takes
	 * the live duration and position and the one-second updater starts while playing; otherwise it
	 * shows the stored cache progress, or 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack)
			{
				// Max is the service duration in milliseconds, the same unit as getPosition and
				// SEEK_TO.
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
				
				int totalTimeMs = audioService.getDuration();
				setTotalTime(totalTimeMs > 0 ? TimeFormatter.formatMillis(totalTimeMs) : "0:00");
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					if(progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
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

			// The listener is reinstalled on each call. Only user drags act: they seek the service
			// when it is on this track, and they always update the time text and stored progress,
			// so a drag on an idle episode sets where play will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				public void onStopTrackingTouch(SeekBar bar)
				{
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			// The buttons show pause only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * True when the service holds this playlist with the shown index as its current track,
	 * whatever its playback state.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * QUEUED and DOWNLOADING count; an unbound cache gives false.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, which follows the service after
	 * onServiceConnected adopts the service's instance.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null ? playlist.getCurrentIndex() == trackIndex : false;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTotalTime(String timeStr)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(timeStr);
	}

	private void setCurrentTime(String timeStr)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeStr);
	}

	/**
	 * Ignores an index with no item, so trackIndex and the screen stay unchanged. Otherwise it
	 * sets trackIndex first, since getCurrentFile and the cache lookups below depend on it.
	 */
	private void showEpisode(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String pubDate = "";
				String sourceAndAuthor = "";

				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date today = new Date();

					if (date != null)
					{
						// A parseable date is shown relative to now at minute resolution with
						// abbreviated units and month; an unparseable one is shown as stored.
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						pubDate = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView sourceView = (TextView) findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null)
				{
					// The position is one-based: index 0 of a 12-item playlist is formatted as 1
					// of 12.
					String count = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (sourceView != null)
					{
						sourceView.setText(count);
						sourceView.setVisibility(View.VISIBLE);
					}
				}
				else if (sourceView != null)
				{
					sourceView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(pubDate);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
				{
					dateView.setVisibility(View.GONE);
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					descriptionView.setText(description != null ? description : getString(R.string.no_description));
				}
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = (View) findViewById(R.id.artist_line);
				TextView artistListView = (TextView) findViewById(R.id.artist_text);
				if (sourceAndAuthor.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistListView != null)
					{
						artistListView.setText(sourceAndAuthor);
						artistListView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistListView != null)
					{
						artistListView.setVisibility(View.GONE);
					}
				}

				String uri = getCurrentFile();

				updateCacheStatus(uri);

				CacheItem.CacheState status = getCacheState(uri);
				// The progress bar stays only while this episode is downloading; any other state
				// hides it from a previous episode.
				if (status != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Shows the stored position, if any, before the duration is applied.
				restoreSeekPosition(uri);

				// Item duration is in seconds while the bar works in milliseconds: 95 seconds
				// gives a max of 95000.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
						seekBar.setMax(item.duration * 1000);
				}

				updateGotoCurrentTrackItem();

				updateDownloadMenuItems();
				// Ends by refreshing buttons, seek bar and status from the live service state, if
				// bound.
				refreshPlaybackUi();
				
				getActivityTitleForAnalytics();
				String currentActivity = "Podcast ("+ResourceLookup.getName(this, resourceId)+")";
			}
		}
	}

	/**
	 * NONE stands in for every file while the cache is unbound.
	 */
	private CacheItem.CacheState getCacheState(String file)
	{
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file)
				: CacheItem.CacheState.NONE;
		return status;
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex; the broadcast
	 * checks reject empty URIs first, so they never match it.
	 */
	private String getCurrentFile()
	{
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				uri = item.uri;
			}
		}
		return uri;
	}

	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Allowed unless the file is already queued, downloading, downloaded or playing; false while
	 * the cache is unbound.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		boolean downloadable = status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
		return downloadable;
	}

	/**
	 * Applies the service's current state to the screen the same way STATE_CHANGED does, but
	 * without checking that the service is on this track.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null)
		{
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !(audioCacheService != null
							&& audioCacheService.isAvailable(item.uri)))
					{
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Falls back to the given state when the cache is unbound or reports NONE. Example: with the
	 * cache unbound during Stopped, the result is STOPPED, whose label showCacheStatus clears.
	 */
	private CacheItem.CacheState getCacheStateOr(String file, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) :
				CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : defaultState;
	}

	/**
	 * Starts only once the current-time view has been looked up, and makes the text visible first
	 * so the blink begins from a shown state.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Only a positive stored position moves the bar; zero or an unbound cache leaves it as it is.
	 */
	private void restoreSeekPosition(String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0)
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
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
	 * Recomputes visibility and rebuilds the menu only when it changes, so frequent state
	 * broadcasts do not keep invalidating the menu.
	 */
	private void updateGotoCurrentTrackItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean currentVisible = goToCurrentTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();
			if (currentVisible != visible)
			{
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if one
	 * changed; onPrepareOptionsMenu then applies its own rules on the rebuild. Unlike there,
	 * cancel here shows only while DOWNLOADING.
	 */
	private void updateDownloadMenuItems()
	{
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable();
			downloadable = downloadable && !audioCacheService.isAvailable(uri);

			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = downloadable && canDownload(uri);
				if (currentVisible != visible)
				{
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable && isDownloading(uri);
				if (currentVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentFile());
				if (currentVisible != visible)
				{
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The bar's progress in milliseconds is the start position for playback; 0 when the view is
	 * missing.
	 */
	private int getSeekPosition()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Writes free text into the same view as showCacheStatus, so a later status update replaces
	 * the message.
	 */
	private void showStatusMessage(String messageStr)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(messageStr);
		}
	}
}
