/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: AudioService plays audio, and AudioCacheService handles downloads,
 * saved positions and cache status. onStart loads the playlist, picks the episode to show, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds the
 * services and unregisters the receivers, so each stop releases what the start acquired. Service
 * callbacks and broadcasts are filtered against the shown episode's URI or index, then update one
 * shared set of lazily found views: status text, seek bar, time labels, play/pause buttons and the
 * options menu. User actions become direct service calls when a service is bound, or startService
 * intents when it is not.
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

/**
 * The shown episode is currentTrackIndex within playlist. Either service can be missing at any
 * moment between onStart and onStop, so calls on audioService and audioCacheService sit behind
 * null checks or behind helpers such as isPlaylistActive.
 */
public class Podcast31236_Episode extends AndromoActivity {
	/**
	 * Bundle key under which onSaveInstanceState stores currentTrackIndex and onCreate reads it
	 * back.
	 */
	private static final String TRACK_KEY = "Track";
	/**
	 * Item ids for the long-press context menu, added through addMenuItem in onCreateContextMenu
	 * and dispatched in onContextItemSelected. They must stay distinct from one another, because
	 * addMenuItem skips any id already present in the menu.
	 */
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID = 11;
	private static final int DOWNLOAD_CONTEXT_MENU_ID = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ID = 13;
	private static final int STREAM_CONTEXT_MENU_ID = 14;
	private static final int PLAY_CONTEXT_MENU_ID = 15;
	private static final int PAUSE_CONTEXT_MENU_ID = 16;
	private static final int STOP_CONTEXT_MENU_ID = 17;
	private static final int REWIND_CONTEXT_MENU_ID = 18;
	private static final int DELETE_DOWNLOADED_FILE_MENU_ID = 19;
	/**
	 * Gate for the download entries: onPrepareOptionsMenu and onCreateContextMenu offer download
	 * actions only while this is true. Being static, it is shared by every instance of this
	 * activity.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Resource id looked up once in onCreate; -1 marks that the lookup has not run yet.
	 */
	int styleId = -1;

	private Playlist playlist;
	/**
	 * Index of the episode this screen shows, or -1 when none. It is kept apart from the
	 * playlist's current index, which follows what the service plays. Comparing the two tells
	 * whether the shown episode is the one playing: for example, shown 3 while the playlist is on
	 * 5 makes the go-to-current-track item visible.
	 */
	private int currentTrackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Menu items cached by onCreateOptionsMenu so their visibility can be changed outside menu
	 * callbacks. They stay null until the menu is first created, so every use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Mode used by the play button and the Play context entry. onStart reloads it from preferences
	 * each time, and the Stream entry bypasses it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the delayed
	 * status restore after a delete, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint that applyAccentColor applies to the play and pause icons and to the time, status,
	 * track and date texts. It is replaced when a toolbar swatch or a theme accent is found.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Background applied to the controls and the header when onToolbarSwatchReady delivers a color
	 * other than -1.
	 */
	private int toolbarColor;

	/**
	 * View references filled lazily through findViewById by their setters. onStop nulls statusText
	 * and seekBar so that the next access looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	private ProgressBar downloadProgress;

	/**
	 * Kept as single instances so setPlayPauseVisibility can swap the same listener objects onto
	 * the buttons area as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Receives the AudioService binding requested in onStart or startAudioService, then reconciles
	 * this activity's playlist with whatever playlist the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			// The binder carries a reference to the service. When that reference yields null, the
			// callback returns at once and the service is not marked as bound.
			final ServiceBinder castedBinder = (ServiceBinder) binder;
			audioService = (AudioService) castedBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			Podcast31236_Episode.this.audioServiceBound = true;
			// Runs only after audioService is set, because updateSeekBar does nothing while the
			// service reference is null.
			updateSeekBar();

			// With a playlist of its own, the activity either adopts the service's equal playlist
			// or hands its own playlist to the service. It never replaces a playlist the service
			// is preparing, playing or paused on.
			if (playlist != null) {
				final Playlist currentPlaylist = audioService
						.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// It is safe to set playlist to currently-playing
						// playlist. They are the same.
						playlist = currentPlaylist;
					} else if (!(currentPlaylist.state == PlaybackState.Preparing
							|| currentPlaylist.state == PlaybackState.Playing || currentPlaylist.state == PlaybackState.Paused)) {
						// Reached when the service holds a different playlist that is idle, so
						// that playlist is replaced. Player type 2 is the same value this class
						// puts in its PLAYER_TYPE extras and tests for in STATE_CHANGED
						// broadcasts.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can show the
				// go-to-current-track item now that the service is known.
				supportInvalidateOptionsMenu();

				// If the shown episode is the paused current item, the time text starts blinking
				// at once instead of waiting for the next state broadcast.
				if (audioService != null
						&& playlist.getCurrentIndex() == currentTrackIndex
						&& audioService.state == PlaybackState.Paused) {
					final AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null
							&& currentTrack.isSameAs(audioService
									.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// Service is connected but playlist is not specified.
				// See if we can get information from audio service.
				final Playlist currentPlaylist = audioService
						.getPlaylist();
				// Without a playlist of its own, the activity takes over the service's playlist
				// only when all of these hold: the playlist is non-empty, it came from player type
				// 2, and it was recorded for this activity class, either by exact class name or by
				// a contained fragment. The service's current track is then shown.
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					// Check by class name.
					final String fragClassName = Podcast31236_Episode.this
							.getClass().getName();
					if (fragClassName
							.equals(currentPlaylist.activityClassName)
							|| fragClassName
									.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Clearing the reference makes every audioService null check treat the service as gone
			// until it is bound again.
			Podcast31236_Episode.this.audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Receives the AudioCacheService binding. Once connected, it selects the caches and brings the
	 * shown episode's status, saved position and menu items up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			final ServiceBinder castedBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) castedBinder.serviceReference.get();
			// Marked bound before the null check below, so onStop unbinds this connection whenever
			// this callback has run.
			Podcast31236_Episode.this.cacheServiceBound = true;

			if (audioCacheService != null) {
				// selectCache is called before requestMerge. onStart repeats the same pair when it
				// finds the service already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge("Podcast31236_cache.dat");

				if (playlist != null) {
					final AudioItem currentTrack = playlist
							.getItem(currentTrackIndex);
					if (currentTrack != null) {
						// The status text comes from the cache entry for the shown episode's URI.
						updateCacheStatus(currentTrack.uri);

						// If playlist is playing, assume that the seek bar is
						// synced.
						final boolean playlistPlaying = audioService == null ? false
								: (playlist.isSamePlaylist(audioService
										.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
						// If the seek bar is not synced, restore it.
						if (!playlistPlaying) {
							// When the service is already playing this playlist at the shown
							// index, updateSeekBar and the position broadcasts keep the bar in
							// sync. Otherwise the saved cache position, if above 0, is put back on
							// the bar.
							restoreProgress(currentTrack.uri);
						}
					}

					// The download, cancel and delete items depend on the cache service, which has
					// just become available.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Nulling the reference sends menus, status and downloads back to their no-cache
			// paths, such as the startService fallbacks in the menu handlers.
			Podcast31236_Episode.this.cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The BindRequested flags stop onStart from binding twice while a connection is pending. The
	 * Bound flags are set by the connection callbacks. onStop resets both flags of a pair when it
	 * unbinds that service, so the next onStart binds again.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private boolean audioServiceBound;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Paused playback makes the elapsed-time text blink: each tick of the timer shows or hides the
	 * text according to blinkVisible, then flips the flag.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick after startBlinking hides the text and the next tick shows
	 * it.
	 */
	private boolean blinkVisible;

	/**
	 * Receivers are created and registered in onStart, then unregistered and nulled in onStop. A
	 * non-null field therefore means the receiver is currently registered.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// #region Protected implementation.

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast31236_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens treated as parents of this one, read from a string-array
		// resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called with the toolbar swatch colors. A color of -1 leaves the current backgrounds
	 * unchanged. The accent is always forwarded, and -1 there tells applyAccentColor to use the
	 * theme's accent.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int accentColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControlsView = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerContainer = (LinearLayout) this
					.findViewById(R.id.episode_header);
			if (headerContainer != null) {
				headerContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyAccentColor(accentColor);
	}

	private void applyAccentColor(int accentColor) {
		// For -1 the accent comes from the toolbar theme attribute. If that attribute resolves to
		// 0, the field keeps its previous value, so the tint from the field initializer stays. Any
		// other value is stored as given.
		if (accentColor == -1) {
			// Get accent color from theme.
			final int themeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils
						.resolveColor(ThemeUtils.createThemedContext(this, themeId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		// Each view is looked up afresh and skipped when the layout lacks it, so layouts without
		// some of these ids still work.
		final ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTime = (TextView) this
				.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		final TextView statusText = (TextView) this
				.findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.accentColor);
		}

		final TextView totalTime = (TextView) this
				.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}

		final TextView trackText = (TextView) this
				.findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}

		final TextView dateText = (TextView) this.findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	// #endregion

	// #region Service and preferences.

	private void startAudioService(final Intent intent) {
		// The service is started as well as bound, so playback can continue after onStop unbinds.
		this.startService(intent);

		// When the service is already bound, onServiceConnected will not fire again, so the seek
		// bar is refreshed here directly. Otherwise that callback refreshes it once the bind
		// completes.
		if (!this.audioServiceBound) {
			this.serviceBindRequested = true;
			this.bindService(intent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			this.updateSeekBar();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is taken from Podcast31236_PlaylistManager only if none is held, so a
		// playlist adopted from the service or from a new intent is kept across restarts.
		if (this.playlist == null) {
			this.playlist = Podcast31236_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			// An index already held, from saved state or an earlier start, takes priority over the
			// TRACK_INDEX extra of the starting intent.
			if (this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			} else {
				final Intent startingIntent = this.getIntent();
				if (startingIntent != null) {
					final int trackIndex = startingIntent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						this.showTrack(trackIndex);
					}
				}
			}
		}

		// Reloaded on every start so a play mode changed on the preferences screen applies on
		// return.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with BIND_AUTO_CREATE, and not started.
		// startAudioService starts it when playback begins.
		if (!this.audioServiceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent(
					"net.rendavo.dourous.salehalmaghamsi.audio.action.START",
					null, this.getApplicationContext(), AudioService.class);
			intent.putExtra(
					"net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
					2);
			this.bindService(intent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			final Intent intent = new Intent(
					"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			// Start the service first, then bind to it.
			this.startService(intent);
			// BIND_IMPORTANT asks the system to treat the service as important to this client.
			// Because the service was started just above, it keeps running after onStop unbinds.
			this.bindService(intent, this.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.audioCacheService != null) {
			// Select the caches again.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Podcast31236_cache.dat");
		}

		// broadcastManager is created in onCreate, which always runs before onStart, so
		// registration here can rely on it.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				// The filter lists the state, now-playing text, position, track and error
				// broadcasts that AudioServiceReceiver handles.
				this.broadcastManager.registerReceiver(this.audioServiceReceiver,
						intentFilter);
			}
		}

		// FileDownloaderReceiver receives download progress, cancellation and error broadcasts.
		if (this.fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.fileDownloaderReceiver,
						intentFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioCacheServiceReceiver, intentFilter);
			}
		}

		// Takes effect only once the seek bar exists and the audio service is connected. On a
		// fresh start, the connection callback runs it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache state before the reference is cleared below. The reference may already
		// be null if the cache service never connected.
		AudioCacheService.requestSave(this, this.audioCacheService);

		// Unbinding without resetting the flags would stop onStart from binding again, so both
		// flags are reset together with the reference.
		if (this.audioServiceBound) {
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.serviceBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Null out caches.
		this.statusText = null;
		// Nulled so that the next use looks the views up again through findViewById.
		this.seekBar = null;
	}

	// #endregion

	// #region Broadcast receiver.

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Dispatches on the action. Each branch acts only when the broadcast concerns the
			// episode shown here.
			final String what = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(what)) {
				final String stateText = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				final int playerType = intent.getIntExtra(
						"net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent
						.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				// The broadcast is about the shown episode only if it comes from player type 2,
				// carries an item, the playlist's current index equals the shown index, and the
				// item matches the playlist's current item. For example, a service playing track 4
				// while track 2 is shown fails the index test, and the controls are reset.
				final boolean showingCurrentTrack = playerType == 2
						&& Podcast31236_Episode.this.playlist != null
						&& audioItem != null
						&& Podcast31236_Episode.this.playlist.getCurrentIndex() == Podcast31236_Episode.this.currentTrackIndex
						&& audioItem.isSameAs(Podcast31236_Episode.this.playlist
								.getCurrentItem());
				if (showingCurrentTrack) {
					// stateText must name a PlaybackState constant; Enum.valueOf throws for any
					// other string or for null.
					final PlaybackState state = PlaybackState.valueOf(stateText);
					Podcast31236_Episode.this.updateControls(state);

					// Entering Playing can change which track is current, so the
					// go-to-current-track item is recomputed.
					if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
						// To update the _ of _ string.
						Podcast31236_Episode.this.updateGotoItem();
					}
				} else {
					// The shown episode is not the one the broadcast is about, so its controls
					// return to the idle look: bar at 0, play button visible, time text steady.
					Podcast31236_Episode.this.resetProgress();
					Podcast31236_Episode.this.setPlayPauseVisibility(false);
					Podcast31236_Episode.this.stopBlinking();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(what)) {
				final String fileName = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				// Positions arrive in milliseconds together with a file URI; any URI other than
				// the shown episode's is ignored.
				if (Podcast31236_Episode.this.isCurrentFile(fileName)) {
					final int pos = intent.getIntExtra(
							"net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (Podcast31236_Episode.this.getSeekBar() != null) {
						// getSeekBar fills the seekBar field, so the field is non-null here.
						seekBar.setProgress(pos);
						Podcast31236_Episode.this.setCurrentTime(TimeFormatter
								.formatMillis(pos));
					}

					// Saving each reported position lets restoreProgress and updateSeekBar put the
					// bar back when the activity returns.
					if (Podcast31236_Episode.this.audioCacheService != null) {
						Podcast31236_Episode.this.audioCacheService
								.setProgress(fileName, pos);
					}
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(what)) {
				// Nothing to update.
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(what)) {
				final int trackIndex = intent.getIntExtra(
						"net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when this activity's playlist is the one
				// the service plays and the index differs from the shown one.
				if (trackIndex != Podcast31236_Episode.this.currentTrackIndex && Podcast31236_Episode.this.isPlaylistActive()) {
					Podcast31236_Episode.this.showTrack(trackIndex);
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(what)) {
				// The error status is shown only while the audio service is connected.
				if (Podcast31236_Episode.this.audioService != null) {
					Podcast31236_Episode.this
							.setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private boolean isCurrentFile(final String fileName) {
		// getCurrentFile returns an empty string when no track is shown, so this guard keeps an
		// empty or missing name from counting as a match.
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}

		return fileName.equals(getCurrentFile());
	}

	private void updateControls(final PlaybackState state) {
		// Takes its state from a broadcast, while the no-argument updateControls reads the state
		// from the service. Both map each state to the same UI changes, and the pause button shows
		// only in Playing.
		Podcast31236_Episode.this.setPlayPauseVisibility(state == PlaybackState.Playing);

		// In Playing, the cache status takes priority over PLAYING through getStatusOrDefault, so
		// a file that is still downloading keeps showing that state. PLAYING appears only when the
		// cache reports NONE.
		if (state == PlaybackState.Playing) {
			// Update seekbar.
			Podcast31236_Episode.this.updateSeekBar();

			// Stop blinking.
			Podcast31236_Episode.this.stopBlinking();

			// Update status string.
			Podcast31236_Episode.this.setStatusText(Podcast31236_Episode.this.getStatusOrDefault(Podcast31236_Episode.this.getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			// Start blinking.
			Podcast31236_Episode.this.startBlinking();

			// Update status string.
			Podcast31236_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			// Reset seekbar.
			Podcast31236_Episode.this.resetProgress();

			// Stop blinking and update status string.
			Podcast31236_Episode.this.stopBlinking();
			// As in Playing, STOPPED is used only when the cache has no status of its own for the
			// file, and setStatusText shows STOPPED as blank text.
			Podcast31236_Episode.this.setStatusText(Podcast31236_Episode.this.getStatusOrDefault(Podcast31236_Episode.this.getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			// Stop blinking.
			Podcast31236_Episode.this.stopBlinking();

			// Display a message to indicate buffering.
			if (Podcast31236_Episode.this.playlist != null) {
				// Buffering is shown only for a downloadable track that is not in the cache, or
				// when the cache service is unbound. A cached file gets no message.
				final AudioItem currentTrack = Podcast31236_Episode.this.playlist
						.getItem(Podcast31236_Episode.this.currentTrackIndex);
				if (currentTrack != null
						&& currentTrack.isDownloadable()
						&& (Podcast31236_Episode.this.audioCacheService == null || !Podcast31236_Episode.this.audioCacheService
								.isAvailable(currentTrack.uri))) {
					Podcast31236_Episode.this.setStatusMessage(Podcast31236_Episode.this
							.getString(R.string.buffering));
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every branch ignores broadcasts whose FROM_URI is empty or differs from the shown
			// episode's URI.
			final String what = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(what)) {
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					final long progressBytes = intent.getLongExtra(
							"net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra(
							"net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows a downloaded-of-total text, and the
					// progress bar is sized in TimeFormatter progress units. The bar stays visible
					// while progress is below max and is hidden once the two are equal. With a
					// total of 0 or missing, only the downloaded amount is shown and the bar is
					// left as it is.
					if (totalBytes > 0) {
						Podcast31236_Episode.this
								.setStatusMessage(TimeFormatter
										.formatProgress(context, progressBytes,
												totalBytes, context
														.getString(R.string.downloading_x_of_y_bytesize)));

						final int progress = TimeFormatter
								.toProgressUnits(progressBytes);
						final int max = TimeFormatter
								.toProgressUnits(totalBytes);

						final ProgressBar progressControl = Podcast31236_Episode.this
								.getDownloadProgress();
						if (progressControl != null) {
							progressControl.setMax(max);
							progressControl.setProgress(progress);
							progressControl
									.setVisibility(progress < max ? View.VISIBLE
											: View.GONE);
						}
					} else {
						Podcast31236_Episode.this
								.setStatusMessage(TimeFormatter
										.formatProgress(context, progressBytes,
												context.getString(R.string.downloading_x_bytesize)));
					}

					// A download in progress changes which of the download, cancel and delete
					// items should be visible.
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(what)) {
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					// A cancelled download shows its status and hides the progress bar.
					Podcast31236_Episode.this
							.setStatusText(CacheItem.CacheState.CANCELLED);
					Podcast31236_Episode.this.hideDownloadProgress();
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(what)) {
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					final String errorMessage = intent
							.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					// A non-empty error message is shown inside the error_message template;
					// otherwise the generic ERROR status label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast31236_Episode.this
								.setStatusMessage(context
										.getString(
												R.string.error_message,
												errorMessage));
					} else {
						Podcast31236_Episode.this
								.setStatusText(CacheItem.CacheState.ERROR);
					}
					Podcast31236_Episode.this.hideDownloadProgress();
					Podcast31236_Episode.this.updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String what = intent.getAction();

			// Refreshes the menus only when the loaded cache file is one of the two names this
			// activity selects and merges on connect.
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(what)) {
				final String fileName = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (fileName != null
						&& (fileName
								.equals("audio_cache.dat") || fileName
								.equals("Podcast31236_cache.dat"))) {
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(what)) {
				// Uses the same URI filter as the other branches. A download starting for the
				// shown episode changes which menu items apply.
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					// Make sure download menu items operate as expected.
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(what)
					|| "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(what)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the shown episode is now
				// available offline.
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					// Hides the progress bar, which earlier downloader progress broadcasts may
					// have left visible.
					Podcast31236_Episode.this.hideDownloadProgress();

					Podcast31236_Episode.this.updateMenuItems();

					Podcast31236_Episode.this
							.setStatusText(CacheItem.CacheState.DOWNLOADED);

					// Save the player's current position together with the DOWNLOADED state, or
					// only the state when the service is not on this track.
					Podcast31236_Episode.this.updateCacheItemProgressAndStatus(
							fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(what)) {
				// After a delete, the status shows a deleted message for 4500 ms, then returns to
				// the playback or cache state of that moment. A long toast also confirms the
				// deletion.
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					Podcast31236_Episode.this.setStatusMessage(context
							.getString(R.string.status_deleted));

					// Return status back to prior playing state after a delay.
					if (Podcast31236_Episode.this.handler != null) {
						Podcast31236_Episode.this.handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										// The state is read when the runnable runs, not when the
										// delete arrived. Playing gives PLAYING and paused gives
										// PAUSED. Anything else, or no audio service, falls back
										// to the cache status of the shown file, if the cache
										// service is bound.
										if (Podcast31236_Episode.this.audioService != null) {
											if (Podcast31236_Episode.this.audioService
													.isPlaying()) {
												Podcast31236_Episode.this
														.setStatusText(CacheItem.CacheState.PLAYING);
											} else if (Podcast31236_Episode.this.audioService
													.isPaused()) {
												Podcast31236_Episode.this
														.setStatusText(CacheItem.CacheState.PAUSED);
											} else if (Podcast31236_Episode.this.audioCacheService != null) {
												Podcast31236_Episode.this
														.setStatusText(Podcast31236_Episode.this.audioCacheService
																.getStatus(Podcast31236_Episode.this
																		.getCurrentFile()));
											}
										} else if (Podcast31236_Episode.this.audioCacheService != null) {
											Podcast31236_Episode.this
													.setStatusText(Podcast31236_Episode.this.audioCacheService
															.getStatus(Podcast31236_Episode.this
																	.getCurrentFile()));
										}

										Podcast31236_Episode.this
												.updateMenuItems();
									}
								}, 4500);
					}

					// Let user know that the file was deleted.
					Toast.makeText(
							Podcast31236_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(what)) {
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					Podcast31236_Episode.this
							.setStatusText(CacheItem.CacheState.CANCELLED);
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(what)) {
				final String fromUri = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(Podcast31236_Episode.this.getCurrentFile())) {
					// Same error handling as the downloader's ERROR branch, except that the
					// progress bar is left alone.
					final String errorMessage = intent
							.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast31236_Episode.this
								.setStatusMessage(context
										.getString(
												R.string.error_message,
												errorMessage));
					} else {
						Podcast31236_Episode.this
								.setStatusText(CacheItem.CacheState.ERROR);
					}
					Podcast31236_Episode.this.updateMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE"
					.equals(what)) {
				// The status name must match a CacheState constant; Enum.valueOf throws for any
				// other string, and a null name is skipped by the check below.
				final String cachedFile = intent
						.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (cachedFile != null && cachedFile.length() > 0
						&& cachedFile.equals(Podcast31236_Episode.this.getCurrentFile())) {
					final String statusName = intent
							.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (statusName != null) {
						final CacheItem.CacheState status = CacheItem.CacheState
								.valueOf(statusName);
						Podcast31236_Episode.this.setStatusText(status);
						Podcast31236_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}

	// #endregion

	// #region UI initialization and lifecycle events.

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The broadcast manager must exist before onStart registers the receivers.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);

		this.setToolbarTitle(R.string.Podcast31236_activity_title);

		// Inflate the controls into the stub, if the layout has one.
		final ViewStub musicControlsStub = (ViewStub) this
				.findViewById(R.id.music_controls);
		// If the layout provides a stub for the controls, the episode_controls layout is inflated
		// into it. View.NO_ID keeps whatever id the inflated layout root declares.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			final View inflatedView = musicControlsStub.inflate();
			// ViewStub.inflate normally returns the new view; the null check hides the stub only
			// if nothing came back.
			if (inflatedView == null) {
				// If controls were not added, hide the container.
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		// A click plays or pauses. Registering for a context menu makes a long press on these
		// buttons, or on the buttons area, open onCreateContextMenu.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		// Looked up once per instance by name through ResourceLookup; showTrack passes it to
		// ResourceLookup.getName.
		if (this.styleId == -1) {
			this.styleId = ResourceLookup
					.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31236");
		}

		// Initialize.
		if (savedInstanceState != null) {
			// Restore track position.
			this.currentTrackIndex = savedInstanceState.getInt(TRACK_KEY);
			// onStart also uses the restored index: it loads the playlist and shows a non -1
			// currentTrackIndex in preference to the intent extra.
			if (this.playlist != null && this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			}
		}

		// The TRACK_INDEX extra is used only when no index was restored.
		if (this.playlist != null && this.currentTrackIndex == -1) {
			// Set track to passed track.
			final Intent intent = this.getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);

				// Initialize source playlist.
				this.playlist = Podcast31236_PlaylistManager
						.getCurrentPlaylist();

				this.showTrack(trackIndex);
			}
		}

		// Fills the content ad layout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyAccentColor use the theme accent until a toolbar swatch arrives through
		// onToolbarSwatchReady.
		this.applyAccentColor(-1);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the index is saved; onStart fetches the playlist again from
		// Podcast31236_PlaylistManager.
		savedInstanceState.putInt(TRACK_KEY, this.currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			// Replacing the activity's intent makes later getIntent calls, such as the one in
			// onStart, see the new extras.
			this.setIntent(intent);

			final Playlist set = Podcast31236_PlaylistManager
					.getCurrentPlaylist();
			// The manager's playlist replaces the held one only when the manager has one. A
			// missing TRACK_INDEX leaves the shown episode unchanged.
			if (set != null) {
				this.playlist = set;
			}

			// Set track to passed track.
			final int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1) {
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// #endregion

	// #region Menu

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflates the menu, keeps references to the items whose visibility changes later, then
		// hands off to the base class's three-argument overload.
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.goToCurrentTrackItem = menu
				.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled) {
			final MenuItem item = menu.findItem(
					R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Without sharing enabled, the share item is removed entirely, so it cannot be
			// selected.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Enable goto current track item if it applies.
		if (this.goToCurrentTrackItem != null) {
			// The go-to item shows when this playlist is the service's, the playlist has a current
			// index, and that index differs from the shown one. For example, current 5 with shown
			// 2 shows the item, while shown 5 hides it.
			if (this.playlist != null && this.audioService != null) {
				final boolean isCurrentPlaylist = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());
				// This local holds the playlist's current index and shadows the field of the same
				// name, which holds the shown index and is read here through this.
				final int currentTrackIndex = this.playlist
						.getCurrentIndex();

				this.goToCurrentTrackItem
						.setVisible(isCurrentPlaylist
								&& currentTrackIndex != -1
								&& currentTrackIndex != this.currentTrackIndex);
			} else {
				this.goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete need downloadsEnabled, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadsEnabled && this.audioCacheService != null
				&& this.playlist != null) {
			final String fileName = this.getCurrentFile();
			final AudioItem currentTrack = this.playlist
					.getItem(this.currentTrackIndex);
			// Streamable means a downloadable track that is not yet in the cache. Download and
			// cancel are offered only for such tracks.
			final boolean isStreamableItem = currentTrack !=null && currentTrack.isDownloadable() && !this.audioCacheService
					.isAvailable(fileName);
	
			if (this.downloadItem != null) {
				this.downloadItem
						.setVisible(isStreamableItem
								&& this.canDownload(fileName));
			}
	
			// Cancel shows for a file that is queued or downloading.
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem
						.setVisible(isStreamableItem
								&& this.isInDownloadQueueOrCurrentlyDownloading(fileName));
			}
	
			// Delete shows for a downloadable track whose file is available in the cache.
			if (this.deleteItem != null) {
				this.deleteItem
						.setVisible(currentTrack != null && currentTrack.isDownloadable()
								&& this.audioCacheService
										.isAvailable(this.getCurrentFile()));
			}
		} else {
			// Disable all menu items.
			if (this.downloadItem != null) {
				this.downloadItem
						.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem
						.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem
						.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Without a bound cache service, the same request goes through startService with the
		// DOWNLOAD action and AUTOPLAY false, so the menu works before the binding completes.
		if (id == R.id.download) {
			if (this.audioCacheService != null) {
				this.audioCacheService.download(
						this.getCurrentFile(), false);
			} else {
				final Intent intent = new Intent(
						"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this
								.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						this.getCurrentFile());
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY",
						false);
				this.startService(intent);
			}

			return true;
		}

		// Cancel has no intent fallback; while the cache service is unbound it does nothing.
		if (id == R.id.cancel_download) {
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this
						.getCurrentFile());
			}

			return true;
		}

		// Delete falls back to a DELETE intent when the cache service is unbound; the DELETED
		// broadcast then updates the status.
		if (id == R.id.delete) {
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCache(this
						.getCurrentFile());
			} else {
				final Intent intent = new Intent(
						"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this
								.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						this.getCurrentFile());
				this.startService(intent);
			}

			return true;
		}

		// Rewind acts only when this playlist is the service's. It seeks the service to 0 and
		// resets the saved position of the playlist's current item. It resets the bar and the time
		// text only if the service is on the shown track.
		if (id == R.id.rewind) {
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);

				if (this.audioCacheService != null && this.playlist != null) {
					final AudioItem currentTrack = this.playlist
							.getCurrentItem();
					if (currentTrack != null) {
						this.audioCacheService.setProgress(
								currentTrack.uri, 0);
					}
				}

				if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
			}

			return true;
		}

		// Stop goes through a STOP intent to the service, and only when this playlist is the one
		// playing.
		if (id == R.id.stop) {
			if (this.isPlaylistActive()) {
				this.startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
			}
			return true;
		}

		if (id == R.id.preferences) {
			final Intent intent = new Intent(this,
					PodcastPreferences.class);
			this.startActivity(intent);
			return true;
		}

		if (id == R.id.share) {
			// The share text is built from the shown track: its title, an optional bracket of
			// artist, subtitle and date, then the track URI. For example, title T, artist A,
			// subtitle S and no date gives T (A, S) followed by the URI.
			String shareText = "";
			final String title = this.getTitle().toString();
			if (this.playlist != null) {
				final AudioItem playingTrack = this.playlist
						.getItem(this.currentTrackIndex);
				if (playingTrack != null) {
					final String trackTitle = playingTrack.title;
					final String artist = playingTrack.artist;
					final String album = playingTrack.subtitle;
					final String date = playingTrack.date;

					// A field counts as present only when it is non-null and non-empty.
					final boolean hasArtist = (artist != null && artist
							.length() > 0);
					final boolean hasAlbum = (album != null && album.length() > 0);
					final boolean hasDate = (date != null && date.length() > 0);

					String info = trackTitle;
					if (hasArtist || hasAlbum || hasDate) {
						info += " (";

						if (hasArtist) {
							info += artist;

							if (hasAlbum) {
								info += ", " + album;
							}

							if (hasDate) {
								// A date that DateParser cannot parse adds nothing, not even the
								// separating comma.
								final Date dateObj = DateParser.parse(date);
								info += dateObj != null
										? ", "
												+ DateUtils
														.formatDateTime(
																this,
																dateObj.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL)
										: "";
							}
						} else if (hasAlbum) {
							info += album;

							if (hasDate) {
								final Date dateObj = DateParser.parse(date);
								info += dateObj != null
										? ", "
												+ DateUtils
														.formatDateTime(
																this,
																dateObj.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL)
										: "";
							}
						} else if (hasDate) {
							// With only a date, the formatted date follows the opening bracket
							// directly, with no comma.
							final Date dateObj = DateParser.parse(date);
							info += dateObj != null ? DateUtils
									.formatDateTime(this,
											dateObj.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL) : "";
						}

						info += ")";
					}

					// The URI follows after a space. With no track at the shown index, the text
					// stays empty; without a playlist, the activity title is used.
					shareText = info + " ";
					shareText += playingTrack.uri;
				}
			} else {
				shareText = title;
			}

			// Sent as plain text through ACTION_SEND, wrapped in the listening_to string.
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.listening_to, shareText));
			this.startActivity(sendIntent);
			return true;
		}

		// Jumps to the playlist's current track. A toast explains when the playlist has no current
		// track or no playlist is held.
		if (id == R.id.goto_current_track) {
			if (this.playlist != null) {
				final int currentTrackIndex = this.playlist
						.getCurrentIndex();
				if (currentTrackIndex != -1) {
					this.showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Every entry needs the cache service and a playlist; without them the menu shows only its
		// header.
		if (this.audioCacheService != null && this.playlist != null) {
			final AudioItem currentTrack = this.playlist
					.getItem(this.currentTrackIndex);
			final boolean isStreamableItem = currentTrack !=null && currentTrack.isDownloadable() && !this.audioCacheService
					.isAvailable(this.getCurrentFile());

			// For a downloadable track not yet cached, the menu may offer download-and-play and
			// download (when enabled and allowed), cancel, stream, pause and stop, each under its
			// own condition.
			if (currentTrack != null && isStreamableItem) {
				if (downloadsEnabled && this.canDownload(this.getCurrentFile())) {
					this.addMenuItem(menu,
							Podcast31236_Episode.DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID,
							R.string.audio_context_menu_download_and_play);
					this.addMenuItem(menu, Podcast31236_Episode.DOWNLOAD_CONTEXT_MENU_ID,
							R.string.audio_context_menu_download);
				}

				if (this.isInDownloadQueueOrCurrentlyDownloading(this
						.getCurrentFile())) {
					this.addMenuItem(menu,
							Podcast31236_Episode.CANCEL_DOWNLOAD_CONTEXT_MENU_ID,
							R.string.audio_context_menu_cancel_download);
				}

				final String fileName = this.getCurrentFile();
				CacheState cacheStatus;
				// cacheStatus is assigned inside the first comparison and reused by the later
				// ones. Streaming is offered only when the file is not already streaming,
				// downloading, downloaded, playing or paused.
				final boolean canStreamThisItem = this.audioCacheService != null
						&& (cacheStatus = this.audioCacheService.getStatus(fileName)) != CacheState.STREAMING
						&& cacheStatus != CacheState.DOWNLOADING
						&& cacheStatus != CacheState.DOWNLOADED
						&& cacheStatus != CacheState.PLAYING
						&& cacheStatus != CacheState.PAUSED;

				if (canStreamThisItem) {
					this.addMenuItem(menu,
							Podcast31236_Episode.STREAM_CONTEXT_MENU_ID,
							R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying is true only when audioService is non-null, so the
				// isPlaying call after it is reached only with a connected service.
				if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
					this.addMenuItem(menu,
							Podcast31236_Episode.PAUSE_CONTEXT_MENU_ID,
							R.string.audio_context_menu_pause);
				}

				if (this.isCurrentTrackPlaying()
						&& (this.audioService.isPlaying() || this.audioService
								.isPaused())) {
					this.addMenuItem(menu,
							Podcast31236_Episode.STOP_CONTEXT_MENU_ID,
							R.string.audio_context_menu_stop);
				}
			} else if (this.audioService == null) {
				// With no audio service, isCurrentTrackPlaying is false, so the negation settles
				// the test before audioService is touched, and Play is always offered in this
				// branch.
				if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
					this.addMenuItem(menu, Podcast31236_Episode.PLAY_CONTEXT_MENU_ID,
							R.string.audio_context_menu_play);
				}
			} else {
				// Cached or non-downloadable track with a connected service: Play when the service
				// is not playing the shown track, Pause and Stop when it is.
				if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
					this.addMenuItem(menu, Podcast31236_Episode.PLAY_CONTEXT_MENU_ID,
							R.string.audio_context_menu_play);
				}

				if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
					this.addMenuItem(menu,
							Podcast31236_Episode.PAUSE_CONTEXT_MENU_ID,
							R.string.audio_context_menu_pause);
				}

				if (this.isCurrentTrackPlaying()
						&& (this.audioService.isPlaying() || this.audioService
								.isPaused())) {
					this.addMenuItem(menu,
							Podcast31236_Episode.STOP_CONTEXT_MENU_ID,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears once the bar is past 0, whether that position came from playback or
			// from a restored cache value.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				this.addMenuItem(menu,
						Podcast31236_Episode.REWIND_CONTEXT_MENU_ID,
						R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever the file is in the cache. That is never the case in the
			// streamable branch, which requires an uncached file.
			if (this.audioCacheService.isAvailable(this.getCurrentFile())) {
				this.addMenuItem(menu,
						Podcast31236_Episode.DELETE_DOWNLOADED_FILE_MENU_ID,
						R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItem(final ContextMenu menu, final int id,
			final int label) {
		// An id that is already present is not added again, so no entry appears twice.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, label);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID) {
			if (this.playlist != null) {
				final AudioItem currentTrack = this.playlist
						.getItem(this.currentTrackIndex);
				if (currentTrack != null) {
					// Download the selected track and play it when done.
					final int requestCode = IdGenerator.nextId();
					final PendingIntent autoPlayIntent = Podcast31236.createAutoPlayIntent(
							this, this.playlist, this.currentTrackIndex,
							currentTrack.title, requestCode);

					// When bound, the cache service starts the download itself with the auto-play
					// intent. When unbound, the same request is sent as DOWNLOAD intent extras,
					// with AUTOPLAY true and the PendingIntent.
					if (this.audioCacheService != null) {
						this.audioCacheService.startDownload(
								this.getCurrentFile(), false, true,
								autoPlayIntent);
					} else {
						// Start downloading the requested file.
						final Intent intent = new Intent(
								"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
								this.getCurrentFile());
						intent.putExtra(
								"net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
						intent.putExtra(
								"net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT",
								autoPlayIntent);

						this.startService(intent);
					}

					this.getActivityTitleForAnalytics();
				}
			}

			return true;
		}

		// Same as the options-menu download: a direct call when bound, a DOWNLOAD intent with
		// AUTOPLAY false otherwise.
		if (id == DOWNLOAD_CONTEXT_MENU_ID) {
			if (this.audioCacheService != null) {
				this.audioCacheService.download(
						this.getCurrentFile(), false);
			} else {
				// Start downloading the requested file.
				final Intent intent = new Intent(
						"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this
								.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						this.getCurrentFile());
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY",
						false);

				this.startService(intent);
			}

			return true;
		}

		if (id == CANCEL_DOWNLOAD_CONTEXT_MENU_ID) {
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this
						.getCurrentFile());
			}

			return true;
		}

		// Play follows the preferred mode loaded in onStart; Stream forces streaming for an
		// uncached file.
		if (id == Podcast31236_Episode.PLAY_CONTEXT_MENU_ID) {
			this.playTrack(this.playMode);
			this.getActivityTitleForAnalytics();
			return true;
		}

		if (id == Podcast31236_Episode.STREAM_CONTEXT_MENU_ID) {
			this.playTrack(PlayMode.STREAM);
			this.getActivityTitleForAnalytics();
			return true;
		}

		// Pause is sent only when the service is on the shown track.
		if (id == Podcast31236_Episode.PAUSE_CONTEXT_MENU_ID) {
			if (this.isCurrentTrackPlaying()) {
				this.pausePlayback();
			}
			return true;
		}

		// Stop and rewind behave like the options-menu entries of the same names.
		if (id == Podcast31236_Episode.STOP_CONTEXT_MENU_ID) {
			if (this.isPlaylistActive()) {
				this.startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
			}
			return true;
		}

		if (id == Podcast31236_Episode.REWIND_CONTEXT_MENU_ID) {
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);

				if (this.audioCacheService != null && this.playlist != null) {
					final AudioItem currentTrack = this.playlist
							.getCurrentItem();
					if (currentTrack != null) {
						this.audioCacheService.setProgress(
								currentTrack.uri, 0);
					}
				}

				if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
			}

			return true;
		}

		// Delete falls back to a DELETE intent when the cache service is unbound.
		if (id == Podcast31236_Episode.DELETE_DOWNLOADED_FILE_MENU_ID) {
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCache(this
						.getCurrentFile());
			} else {
				// Start deleting the requested file.
				final Intent intent = new Intent(
						"net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this
								.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
						this.getCurrentFile());
				this.startService(intent);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// #endregion

	// #region Background.

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad again when the base class signals a delayed ad load.
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));
	}

	// #endregion

	// #region Util.

	private boolean canDownload(final String fileName) {
		if (this.audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState downloadStatus = this.audioCacheService
				.getStatus(fileName);
		return downloadStatus != CacheItem.CacheState.QUEUED
				&& downloadStatus != CacheItem.CacheState.DOWNLOADING
				&& downloadStatus != CacheState.DOWNLOADED
				&& downloadStatus != CacheState.PLAYING;
	}

	/**
	 * True when the service is connected and holds this activity's playlist, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
	}

	/**
	 * Adds to isPlaylistActive the condition that the service's track index equals the shown one.
	 * It tells which track the service is on, not whether sound is playing, so callers pair it
	 * with isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		return this.audioService != null
				&& playlist != null
				&& this.playlist.isSamePlaylist(audioService
						.getPlaylist())
				&& audioService.currentTrackIndex == this.currentTrackIndex;
	}

	/**
	 * Bar position in milliseconds, or 0 when the bar is missing; playTrack sends it as the
	 * SEEK_TO start point.
	 */
	private int getSeekPosition() {
		final SeekBar seekBar = this.getSeekBar();
		return seekBar != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheItemProgressAndStatus(
			final String fromUrl,
			final CacheItem.CacheState defaultStatus) {
		// Needs a URI, the cache service and a playlist; otherwise nothing is stored.
		if (fromUrl == null || audioCacheService == null || playlist == null) {
			return;
		}

		// -1 stays when the service is not on this track; then only the status is stored and the
		// saved position is left unchanged.
		int pos = -1;

		// getPosition is read only when the service is on the shown track. For example, at 90000
		// ms the cache gets 90000 together with the status.
		if (isCurrentTrackPlaying()) {
			pos = audioService.getPosition();
		}

		if (pos != -1) {
			audioCacheService.setProgressAndStatus(fromUrl,
					pos, defaultStatus);
		} else {
			audioCacheService.setStatus(fromUrl, defaultStatus);
		}
	}

	/**
	 * Finds the seek bar lazily; callers read the seekBar field after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	private CacheItem.CacheState getStatusOrDefault(
			final String audioFileUrl, final CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState downloadStatus;
		// With no cache service the status is NONE, so the default is returned. For example,
		// unbound with PLAYING gives PLAYING, while a bound cache reporting DOWNLOADED gives
		// DOWNLOADED.
		if (this.audioCacheService != null) {
			downloadStatus = this.audioCacheService
					.getStatus(audioFileUrl);
		} else {
			downloadStatus = CacheItem.CacheState.NONE;
		}
		return downloadStatus != CacheItem.CacheState.NONE ? downloadStatus
				: defaultStatus;
	}

	/**
	 * Only DOWNLOADING counts here; a queued file does not.
	 */
	private boolean isDownloading(final String fileName) {
		if (this.audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState downloadStatus = this.audioCacheService
				.getStatus(fileName);
		return downloadStatus == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Queued and downloading both count. The cancel entries in onPrepareOptionsMenu and the
	 * context menu use this test.
	 */
	private boolean isInDownloadQueueOrCurrentlyDownloading(
			final String fileName) {
		if (this.audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState downloadStatus = this.audioCacheService
				.getStatus(fileName);
		return downloadStatus == CacheItem.CacheState.QUEUED
				|| downloadStatus == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * NONE when the cache service is unbound; showTrack uses the result to decide whether to keep
	 * the progress bar.
	 */
	private CacheItem.CacheState getCacheStatus(
			final String fileName) {
		return this.audioCacheService != null ? this.audioCacheService
				.getStatus(fileName) : CacheItem.CacheState.NONE;
	}

	/**
	 * Puts the bar at 0 and the time text at 0:00.
	 */
	private void resetProgress() {
		// Reset the seekbar.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		// Set the time display text.
		this.setCurrentTime("0:00");
	}

	private void setTotalTime(final String totalTime) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this
					.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(currentTime);
		}
	}

	/**
	 * The whole buttons area gets the listener for the opposite action, so tapping it pauses while
	 * playing and plays otherwise. Exactly one of the play and pause icons is visible.
	 */
	private void setPlayPauseVisibility(final boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView
					.setOnClickListener(isPlaying ? this.pauseClickListener
							: this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * URI of the shown track, used as the cache key throughout. It is an empty string when there
	 * is no playlist or no item at the shown index.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			final AudioItem currentTrack = this.playlist
					.getItem(this.currentTrackIndex);
			if (currentTrack != null) {
				return currentTrack.uri;
			}
		}

		return "";
	}

	private void setStatusText(final CacheState status) {
		if (this.statusText == null) {
			this.statusText = (TextView) this
					.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			// STOPPED and READY blank the status; any other state shows its label.
			if (status == CacheItem.CacheState.STOPPED
					|| status == CacheItem.CacheState.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Free text, used for progress, buffering, error and deleted messages that have no CacheState
	 * label.
	 */
	private void setStatusMessage(final String message) {
		if (this.statusText == null) {
			this.statusText = (TextView) this
					.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this
					.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	private ProgressBar getDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this
					.findViewById(R.id.download_progress);
		}
		return this.downloadProgress;
	}

	/**
	 * Unlike onPrepareOptionsMenu, this sets visibility directly and rebuilds the menu only if
	 * some item actually changed, so repeated broadcasts with the same state cause no rebuild.
	 * Here, cancel is visible only while the file is DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean changed = false;

		if (this.audioCacheService != null && this.playlist != null) {
			final String fileName = this.getCurrentFile();
			final AudioItem currentTrack = this.playlist
					.getItem(this.currentTrackIndex);
			final boolean isStreamable = currentTrack !=null && currentTrack.isDownloadable()
					&& !this.audioCacheService.isAvailable(fileName);

			if (this.downloadItem != null) {
				final boolean oldState = this.downloadItem.isVisible();
				final boolean newState = isStreamable
						&& this.canDownload(fileName);
				if (oldState != newState) {
					changed = true;
					this.downloadItem.setVisible(newState);
				}
			}

			if (this.cancelDownloadItem != null) {
				final boolean oldState = this.cancelDownloadItem.isVisible();
				final boolean newState = isStreamable
						&& this.isDownloading(fileName);
				if (oldState != newState) {
					changed = true;
					this.cancelDownloadItem.setVisible(newState);
				}
			}

			if (this.deleteItem != null) {
				final boolean oldState = this.deleteItem.isVisible();
				final boolean newState = currentTrack != null && currentTrack.isDownloadable()
						&& this.audioCacheService
								.isAvailable(this.getCurrentFile());
				if (oldState != newState) {
					changed = true;
					this.deleteItem.setVisible(newState);
				}
			}
		} else {
			// Without the cache service or a playlist, any visible item is hidden and counted as a
			// change.
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				changed = true;
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null
					&& this.cancelDownloadItem.isVisible()) {
				changed = true;
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				changed = true;
				this.deleteItem.setVisible(false);
			}
		}

		if (changed) {
			this.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks up the seek bar on every call. When the audio service is connected, it syncs the bar
	 * either from the live player or from the saved cache position, then installs the drag
	 * listener and sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		// Update seekbar.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			final boolean isPlaylistActive = (this.playlist != null && this.playlist
					.isSamePlaylist(this.audioService.getPlaylist()));
			// Live values are used only when the service plays this playlist at the shown index
			// and its player is prepared.
			final boolean playerShouldBeVisible = isPlaylistActive
					&& this.audioService.currentTrackIndex == this.currentTrackIndex;

			if (this.audioService.isPrepared()
					&& playerShouldBeVisible) {
				// Set maximum time range.
				this.seekBar.setMax(this.audioService.getDuration());

				// Set duration labels.
				final int pos = this.audioService.getPosition();
				// A position of 0 or less resets the bar and the time text.
				if (pos > 0) {
					this.seekBar.setProgress(pos);
					this.setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					// Reset seek bar.
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}

				// The total label uses the service's duration in milliseconds, or 0:00 when the
				// duration is not positive.
				final int duration = this.audioService.getDuration();
				this.setTotalTime(duration > 0 ? TimeFormatter
						.formatMillis(duration) : "0:00");

				// Update progress.
				if (this.audioService.isPlaying()) {
					// Starts the one-second refresh loop run by updater, which reschedules itself
					// only while the service plays.
					this.seekBar.postDelayed(this.updater, 1000);
				}
			} else {
				// Restore seekbar progress (if valid).
				final AudioItem currentTrack = this.playlist != null ? this.playlist
						.getItem(this.currentTrackIndex)
						: null;
				// Not the live track: the bar shows the cache's saved position for the shown URI
				// if it is above 0, otherwise 0. With no cache service or no track, only the bar
				// is reset and the time text keeps its value.
				if (this.audioCacheService != null && currentTrack != null) {
					final int pos = audioCacheService.getProgress(currentTrack.uri);
					if (pos > 0) {
						this.seekBar.setProgress(pos);
						this.setCurrentTime(TimeFormatter
								.formatMillis(pos));
					} else {
						// Reset seek bar.
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			// A new listener replaces any previous one on each call.
			this.seekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(final SeekBar seekBar,
								final int progress, final boolean fromUser) {
							// Only user drags act. They seek the service when it is on the shown
							// track, and they always update the time text and the saved cache
							// position, so a later play starts from the dragged point through
							// getSeekPosition.
							if (fromUser && Podcast31236_Episode.this.audioService != null) {
								final boolean isPlaylistActive = (Podcast31236_Episode.this.playlist != null && Podcast31236_Episode.this.playlist
										.isSamePlaylist(Podcast31236_Episode.this.audioService.getPlaylist()));
								final boolean playerShouldBeVisible = isPlaylistActive
										&& Podcast31236_Episode.this.audioService.currentTrackIndex == Podcast31236_Episode.this.currentTrackIndex;
								if (playerShouldBeVisible) {
									Podcast31236_Episode.this.audioService
											.seekTo(progress);
								}
								Podcast31236_Episode.this
										.setCurrentTime(TimeFormatter.formatMillis(progress));

								if (Podcast31236_Episode.this.audioCacheService != null) {
									Podcast31236_Episode.this.audioCacheService.setProgress(
											Podcast31236_Episode.this.getCurrentFile(), progress);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(final SeekBar seekBar) {
							// Do nothing.
						}

						@Override
						public void onStopTrackingTouch(final SeekBar seekBar) {
							// Do nothing.
						}
					});

			// Pause shows only when the service is playing and is on the shown track.
			this.setPlayPauseVisibility(this.audioService.isPlaying()
					&& playerShouldBeVisible);
		}
	}

	/**
	 * Refresh loop for the bar and the elapsed time, first posted by updateSeekBar. It updates
	 * only while the service is on the shown track, and it reposts itself every 1000 ms only while
	 * playing, so a pause ends the loop after one more tick.
	 */
	private Runnable updater = new Runnable() {
		@Override
		public void run() {
			// Set duration labels.
			if (Podcast31236_Episode.this.seekBar != null
					&& Podcast31236_Episode.this.audioService != null
					&& (Podcast31236_Episode.this.audioService.isPlaying() || Podcast31236_Episode.this.audioService
							.isPaused())) {
				final boolean isPlaylistActive = (Podcast31236_Episode.this.playlist != null && Podcast31236_Episode.this.playlist
						.isSamePlaylist(Podcast31236_Episode.this.audioService.getPlaylist()));
				final boolean playerShouldBeVisible = isPlaylistActive
						&& Podcast31236_Episode.this.audioService.currentTrackIndex == Podcast31236_Episode.this.currentTrackIndex;

				if (playerShouldBeVisible) {
					final int pos = Podcast31236_Episode.this.audioService.getPosition();
					if (pos > 0) {
						Podcast31236_Episode.this.seekBar.setProgress(pos);
						Podcast31236_Episode.this.setCurrentTime(TimeFormatter
								.formatMillis(pos));
					} else {
						// Reset seek bar.
						Podcast31236_Episode.this.seekBar.setProgress(0);
						Podcast31236_Episode.this.setCurrentTime("0:00");
					}
				}

				if (Podcast31236_Episode.this.audioService.isPlaying()) {
					Podcast31236_Episode.this.seekBar.postDelayed(Podcast31236_Episode.this.updater, 1000);
				}
			}
		}
	};

	private void updateGotoItem() {
		if (this.goToCurrentTrackItem != null) {
			final boolean visibleNow = this.goToCurrentTrackItem.isVisible();
			// Visible when the service plays this playlist, an episode is shown, and the
			// playlist's current index differs from the shown one. The menu is rebuilt only when
			// the visibility changes.
			final boolean visibleShould = this.audioService != null
					&& this.currentTrackIndex != -1
					&& this.isPlaylistActive() && !this.isCurrentTrack();
	
			if (visibleNow != visibleShould) {
				this.goToCurrentTrackItem.setVisible(visibleShould);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares the playlist's current index with the shown index; it does not consult the service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null
				&& this.playlist.getCurrentIndex() == this.currentTrackIndex;
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Leaves the time text visible, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeText != null) {
			this.blinker.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the screen to another episode. With no playlist or no item at the index, it returns
	 * early and changes nothing. Otherwise it stores the index, fills the title, number, date and
	 * description, then brings status, progress, menus and controls in line with the services.
	 */
	private void showTrack(final int trackIndex) {
		if (this.playlist == null) {
			return;
		}

		final AudioItem currentTrack = this.playlist.getItem(trackIndex);
		if (currentTrack == null) {
			return;
		}

		this.currentTrackIndex = trackIndex;

		final String itemTitle = currentTrack.title;
		final String itemDescription = currentTrack.description;
		final String itemAuthor = "";
		String itemDate = "";
		if (currentTrack.date != null
				&& currentTrack.date.length() > 0) {
			final String textDate = currentTrack.date;
			final Date dateObj = DateParser.parse(textDate);
			final Date now = new Date();
			// A parseable date is shown relative to now, at minute resolution with abbreviated
			// units and months; an unparseable date is shown as its raw text.
			itemDate = (dateObj != null) ? DateUtils.getRelativeTimeSpanString(
					dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH)
					.toString() : textDate;
		}

		// Update UI.
		TextView tv = (TextView) this.findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(itemTitle);
		}

		tv = (TextView) this.findViewById(R.id.track_text);
		// The number is 1-based: index 2 in a 10-item playlist passes 3 and 10 to the x_of_y
		// string.
		if (this.currentTrackIndex != -1 && this.playlist != null) {
			final String numbers = this.getString(R.string.x_of_y,
					this.currentTrackIndex + 1, this.playlist.size());

			if (tv != null) {
				tv.setText(numbers);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		tv = (TextView) this.findViewById(R.id.date_text);
		if (itemDate != null && itemDate.length() > 0) {
			if (tv != null) {
				tv.setText(itemDate);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		// A null description shows the no_description string instead.
		tv = (TextView) this.findViewById(R.id.description_text);
		if (tv != null) {
			tv.setText(itemDescription == null ? this
					.getString(R.string.no_description)
					: itemDescription);
		}

		// Author
		final TextView heading = (TextView) this.findViewById(R.id.artist_heading);
		final View line = this.findViewById(R.id.artist_line);
		tv = (TextView) this.findViewById(R.id.artist_text);
		if (itemAuthor.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(itemAuthor);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(currentTrack.uri);

		// The progress bar is kept only if the new episode is itself downloading; otherwise a bar
		// left over from the previous episode is hidden.
		if (getCacheStatus(currentTrack.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// A saved position above 0 is put back on the bar before the duration sets the bar's
		// range.
		restoreProgress(currentTrack.uri);

		// Durations are in seconds here and in milliseconds on the bar: 125 gives a total label
		// formatted from 125 seconds and a bar max of 125000.
		if (currentTrack.duration > 0) {
			this.setTotalTime(TimeFormatter.formatSeconds(currentTrack.duration));

			// Set maximum time range.
			if (this.getSeekBar() != null) {
				this.seekBar.setMax(currentTrack.duration * 1000);
			}
		}

		// Menus and controls are refreshed last, once currentTrackIndex and the cache status
		// reflect the new episode.
		this.updateGotoItem();

		this.updateMenuItems();

		this.updateControls();

		this.getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(
				ResourceLookup.getName(this, this.styleId)).append(")");
	}

	private void restoreProgress(final String audioFileUrl) {
		// Restore seekbar progress (if valid).
		if (this.audioCacheService != null) {
			final int pos = this.audioCacheService.getProgress(audioFileUrl);
			// Positions of 0 or less are not applied, so the bar keeps whatever it showed.
			if (pos > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(pos);
				this.setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	private void updateControls() {
		if (this.audioService == null) {
			return;
		}

		// Reads the state from the service itself, for use after showTrack; nothing happens while
		// the service is disconnected.
		this.setPlayPauseVisibility(this.audioService.isPlaying());

		final PlaybackState state = this.audioService.getState();
		if (state == PlaybackState.Playing) {
			// Update seekbar.
			this.updateSeekBar();

			// Stop blinking.
			this.stopBlinking();

			// Update status string.
			this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(),
					CacheItem.CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			// Start blinking.
			this.startBlinking();

			// Update status string.
			this.setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			// Reset seekbar.
			this.resetProgress();

			// Stop blinking and update status string.
			this.stopBlinking();
			this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(),
					CacheItem.CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			// Stop blinking.
			this.stopBlinking();

			// Display a message to indicate buffering.
			if (this.playlist != null) {
				final AudioItem currentTrack = this.playlist
						.getItem(this.currentTrackIndex);
				if (currentTrack !=null && currentTrack.isDownloadable()
						&& (this.audioCacheService == null || !this.audioCacheService
								.isAvailable(currentTrack.uri))) {
					this.setStatusMessage(this.getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows the cache state of the given URI; without a cache service the status text is left as
	 * it is.
	 */
	private void updateCacheStatus(final String audioFileUrl) {
		if (this.audioCacheService != null) {
			this.setStatusText(this.audioCacheService
					.getStatus(audioFileUrl));
		}
	}

	/**
	 * Play the selected or loaded track.
	 * 
	 * @param mode
	 *            PlayMode to use.
	 */
	private void playTrack(final PlayMode mode) {
		// Nothing is played without a playlist, or when the shown index is not valid for it.
		if (this.playlist == null || !this.playlist.isValidIndex(this.currentTrackIndex)) {
			return;
		}

		// Hand this activity's playlist to the audio service.
		if (this.audioService != null) {
			// The service receives this playlist before any play intent is sent, so the
			// TRACK_INDEX extra below refers to the same playlist.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
		}

		final AudioItem currentTrack = this.playlist
				.getItem(this.currentTrackIndex);
		if (currentTrack == null) {
			return;
		}

		// Local files play straight away. Downloadable non-live tracks go through the cache: a
		// cached file plays, and an uncached one streams in STREAM mode or is otherwise queued for
		// download.
		if (currentTrack.isLocalFile()) {
			// Local or embedded file: play it directly.
			final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
					this.getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.currentTrackIndex);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
					2);
			// The bar position in milliseconds becomes both the start point and the cache's saved
			// position, so the two agree.
			final int seekTo = this.getSeekPosition();
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
			if (this.audioCacheService != null) {
				this.audioCacheService.setProgress(
						currentTrack.uri, seekTo);
			}

			this.setStatusText(CacheItem.CacheState.PLAYING);

			this.startAudioService(intent);
		} else if (!currentTrack.isLiveStream() && currentTrack.isDownloadable()) {
			// Without a bound cache service, a downloadable track cannot be played, and a toast
			// says so.
			if (this.audioCacheService != null) {
				// Play from the cache if the file is there; otherwise stream
				// or download it as requested.
				final String fileName = currentTrack.uri;
				if (this.audioCacheService.isAvailable(fileName)) {
					final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.currentTrackIndex);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
							2);
					final int seekTo = this.getSeekPosition();
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);

					this.audioCacheService.setProgress(
							currentTrack.uri, seekTo);

					// If the service is already on this file and streaming, the status reads
					// STREAMING; otherwise it reads PLAYING.
					this.setStatusText(this.audioService != null
							&& this.isCurrentFile(this.audioService.getCurrentItem().uri)
							&& this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
							: CacheItem.CacheState.PLAYING);

					this.startAudioService(intent);
				} else if (mode == PlayMode.STREAM) {
					// Play/stream the file using a service.
					final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					// Streaming sends the same PLAY intent. The status is PLAYING only if the
					// service is already on this file and playing locally; otherwise it is
					// STREAMING.
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.currentTrackIndex);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
							2);
					final int seekTo = this.getSeekPosition();
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);

					this.audioCacheService.setProgress(
							currentTrack.uri, seekTo);

					this.setStatusText(this.audioService != null
							&& this.isCurrentFile(this.audioService.getCurrentItem().uri)
							&& this.audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING
							: CacheItem.CacheState.STREAMING);

					this.startAudioService(intent);
				} else if (this.canDownload(fileName)) {
					// The download path needs a non-empty URI and writable external storage. The
					// bar position is saved first. A toast reports a download the service refused
					// or an unavailable storage.
					if (fileName != null && fileName.length() > 0) {
						// Start downloading the requested file.
						if (StorageUtils.isExternalStorageWritable()) {
							// Queue the download request in the download queue.
							this.audioCacheService.setProgress(
									currentTrack.uri, this.getSeekPosition());
							final boolean queued = this.audioCacheService.download(
									fileName, true);

							if (!queued) {
								Toast.makeText(this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void pausePlayback() {
		// Pauses only when the service is on the shown track. The cache entry is marked PAUSED
		// before the PAUSE intent is sent.
		if (this.audioService != null && playlist != null) {
			final boolean isPlaylistActive = (this.playlist != null && this.playlist
					.isSamePlaylist(this.audioService.getPlaylist()));
			final boolean playerShouldBeVisible = isPlaylistActive
					&& this.audioService.currentTrackIndex == this.currentTrackIndex;

			if (playerShouldBeVisible) {
				// Update cache status and send pause command to service.
				if (this.audioCacheService != null) {
					this.audioCacheService.setStatus(this
							.getCurrentFile(), CacheItem.CacheState.PAUSED);
				}

				this.startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null,
						this.getApplicationContext(), AudioService.class));
			}
		}
	}

	// #endregion

	// #region Handlers.

	@Override
	public void onBackPressed() {
		// Finish the activity.
		this.finish();

		super.onBackPressed();
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Uses the preferred play mode loaded in onStart.
			Podcast31236_Episode.this.playTrack(Podcast31236_Episode.this.playMode);
			Podcast31236_Episode.this.getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Pauses only if the service is on the shown track.
			Podcast31236_Episode.this.pausePlayback();
		}
	}

	// #endregion
}
