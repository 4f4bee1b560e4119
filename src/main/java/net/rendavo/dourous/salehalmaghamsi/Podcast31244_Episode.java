/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, time and status
 * text, and download, delete and share actions. In onStart it loads the shared playlist, picks the
 * track to show, binds an audio playback service and an audio cache service, and registers three
 * local broadcast receivers; onStop unbinds both services and removes the receivers. Playback
 * commands go to the audio service as intents. Cache actions call the bound cache service
 * directly, or send start intents when it is not bound. Incoming broadcasts are acted on only when
 * they concern the shown track, which is held in trackIndex and filled into the views by
 * showTrack. Menus, the seek bar and the status text are recomputed from the cache state and from
 * whether the service's playlist is this one.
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

public class Podcast31244_Episode extends AndromoActivity {
	/* Static members */
	private static boolean cacheEnabled;
	/**
	 * One checker shared by all instances, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/* Members */
	private boolean serviceBound;
	/**
	 * Set when a bind request is issued and cleared only in onStop, so a second onStart does not
	 * bind again while the first connection is still outstanding.
	 */
	private boolean audioBindPending;
	private AudioService audioService;
	/**
	 * cacheBound and cacheBindPending pair up for the cache service just as serviceBound and
	 * audioBindPending do for the audio service.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	/* package */ int podcastId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 for none; it is saved under "Track" and
	 * compared against the service's current index to decide whether events concern this screen.
	 */
	private int trackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Toggled by the blinkTimer runnable so the current-time text flashes while playback is
	 * paused.
	 */
	private boolean blinkVisible;
	private Playlist playlist;
	/**
	 * Mode used by the play button and context item 15; onStart overwrites it from the podcast
	 * preferences each time the screen becomes visible.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The four menu items are cached in onCreateOptionsMenu and stay null until then, so every
	 * method that touches them checks for null first.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * View references are looked up lazily; onStop clears statusText and seekBar so they are found
	 * again after the next start.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Default tint for icons and texts until applyToolbarColor replaces it.
	 */
	private int iconColor = 0xDFFFFFFF;

	private boolean shareEnabled = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the DELETED
	 * broadcast run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
	 * listener between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /* package */ final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Plays in the preference-based mode; the pause side only acts when the service is on
			// this exact track.
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
    }
    
    /* package */ final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pausePlayback does nothing unless the audio service is on this playlist and on the
			// shown track.
			pausePlayback();
		}
    }

    /**
     * A color of -1 means use the theme: the toolbar_theme attribute is resolved, and if that
     * attribute is 0 the previous iconColor is kept. Any other value becomes iconColor directly.
     * The play and pause icons are then tinted with SRC_IN, which keeps each icon's shape and
     * alpha but replaces its color, and five text views get the same color. onCreate calls this
     * with -1 and onToolbarSwatchReady calls it with the title color.
     */
    private void applyToolbarColor(int color) {
		if (color == -1) {
			int colorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, colorTheme));
				this.iconColor = color;
			}
		} else {
			this.iconColor = color;
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(iconColor);
		}
	}

	/**
	 * Looks the bar up only when the cached field is null, which happens at first use and after
	 * onStop clears it.
	 */
	private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }

	/**
	 * The cache's own state wins unless it is NONE or the cache service is unbound. For example,
	 * while playing with the cache reporting DOWNLOADING the status shows DOWNLOADING, and with
	 * NONE it shows the given default PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return defaultState;    	
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast31244_activity_title);
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * startService is called first so the service keeps running beyond the binding. If it is
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
	
		if (!serviceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an id already present, so an entry requested by more than one check appears only once
	 * in the context menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) != null) {
			return;
		}
		menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its own label.
	 */
	private void setStatusFromCache(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible at a time, and a tap on the surrounding container
	 * performs the opposite of the current state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before super, so the activity closes even if the superclass would
		// handle the back press otherwise.
		finish();
		super.onBackPressed();
	}

	/**
	 * Connects the audio service; if the binder's reference is already cleared, nothing is marked
	 * bound and the method returns.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			// Reconciles the playlists. An empty service list takes ours. An equal playlist means
			// we adopt the service's instance so indices and the current item are shared. A
			// different list is replaced only when the service is not preparing, playing or
			// paused, so another screen's active playback is left alone.
			if (playlist != null) {
				Playlist s = audioService.getPlaylist();
				if (s == null || s.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 marks playback as driven by this kind of episode screen; the
					// adoption branch below and the STATE_CHANGED receiver both test for 2.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(s)) {
					playlist = s;
				} else if (s.state != AudioService.PlaybackState.Preparing && s.state != AudioService.PlaybackState.Playing && s.state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Resumes the blinking time when the service is paused on the shown track;
				// isSameAs makes sure the item itself matches, not just the index.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// With no playlist of our own, the service's list is adopted only if it holds
				// items, came from player type 2, and names this class either exactly or through
				// classNameFragment. The service's current track is then shown.
				Playlist s = audioService.getPlaylist();
				if (s != null && s.size() > 0 && audioService.getPlayerType() == 2) {
					String cn = getClass().getName();
					if (cn.equals(s.activityClassName) || cn.contains(s.classNameFragment)) {
						playlist = s;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		// Clears the reference so no later call reaches a dead service; the next onStart binds
		// again because serviceBound is false.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connects the cache service. cacheBound is set before the null check, so onStop unbinds even
	 * when the reference was already cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService == null) {
				return;
			}
			// Selects the shared cache file and then asks for the podcast-specific file to be
			// merged into it; onStart repeats the same pair when the service is already bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Podcast31244_cache.dat");
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					updateCacheStatus(item.uri);
					// Saved progress is restored only when the audio service is not on this track,
					// because in that case updateSeekBar shows the live position instead.
					if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
						restoreCachedProgress(item.uri);
					}
				}
				// Refreshes the download, cancel and delete items now that cache states can be
				// read.
				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first; it calls setContentView, so the views looked up below exist.
		super.onCreate(savedInstanceState);

    	broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31244_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id from their own
			// layout root. If inflation gives no view, the stub is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons container all register for the context menu, so a long
			// press on any of them opens the episode menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}	
		if (podcastId == -1) {
			podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31244");
		}
		if (savedInstanceState != null) {
			// The restored index is what onStart later passes to showTrack once it has loaded the
			// playlist; onSaveInstanceState always writes this key.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent i = getIntent();
			if (i != null) {
				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31244_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys adjust the music stream instead
		// of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on both services and the playlist; with the cache service unbound or no
        // playlist, only the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
        	return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Context menu item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
    	if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Download, cancel, stream, pause and stop are considered only for a downloadable item
			// that is not yet cached. Cached or non-downloadable items fall through to the play,
			// pause and stop branches below.
			if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentUri())) {
				if (cacheEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
		
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				String uri = getCurrentUri();
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(uri);
					// Streaming is offered only when the cache is not already streaming,
					// downloading, holding, playing or pausing this uri.
					canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying only proves the service is on this track, so isPlaying or
				// isPaused decides between pause and stop.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the seek bar is past zero; the bar field is null between
			// onStop and its next lookup, which hides the entry.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the file for the shown uri is held in the cache, whatever
			// branch ran above.
			if (audioCacheService.isAvailable(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		switch(item.getItemId()) {
		case 15:
			// Item 15 plays in the preference-based mode, while item 14 forces streaming even when
			// a download mode is the default.
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			return true;
				
		case 14:
			playEpisode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
				
		case 16:
			// Pause acts only on the shown track, while stop and rewind below act whenever the
			// service is on this playlist, even on another track.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		
		case 17:
			if (isPlaylistPlaying()) {
				// Stop is sent as a service intent instead of a direct call, so the service
				// handles it through its own command path.
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		
		case 18:
			if (isPlaylistPlaying()) {
				// Rewinds the service's current track, which may differ from the shown one. The
				// saved progress of that current item is reset, but the seek bar is reset only
				// when it is the shown track.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						audioCacheService.setProgress(current.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		
		case 12:
			// The direct call's false and the AUTOPLAY false extra both request a download without
			// playback afterwards; the intent fallback starts the cache service when it is not
			// bound.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		
		case 13:
			// Cancel has no intent fallback, so it has no effect while the cache service is
			// unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentUri());
			} else {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			return true;

		case 11:
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			// A fresh request code from IdGenerator keeps each play PendingIntent distinct, since
			// PendingIntents with equal intents and request codes are otherwise reused. The cache
			// service receives it so playback can begin once the download finishes.
			int requestCode = IdGenerator.nextId();
			PendingIntent audioPlayIntent = Podcast31244.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false, true, audioPlayIntent);
			} else {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", audioPlayIntent);
				startService(i);
			}
			getActivityTitleForAnalytics();
			return true;
				
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * False when unbound, or when the uri is queued, downloading, already downloaded or playing;
	 * any other state, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		if (cacheState == CacheItem.CacheState.QUEUED  || cacheState == CacheItem.CacheState.DOWNLOADING  || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The four items found here are kept so that onPrepareOptionsMenu and updateMenuItems can
		// toggle their visibility later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Unless sharing is enabled, the share item is removed from the menu instead of
			// hidden.
			menu.removeItem(R.id.share);
		}
		// Hands the inflater and menu to the superclass overload, which returns the final result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
	    	Playlist p = Podcast31244_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
	    	}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		case R.id.rewind:
			// Same rewind as context item 18: the service's current track is rewound, and the seek
			// bar is reset only if that is the shown track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						audioCacheService.setProgress(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentUri());
			} else {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			return true;
		
		// Jumps to the playlist's current index; a toast explains when there is no current track
		// (-1) or no playlist.
		case R.id.goto_current_track:
			int trackIndex = -1;
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					int reason = R.string.no_current_track;
					Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
				}
			} else {
				int reason = R.string.error_no_playlist;
				Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
			}
			return true;
		
		case R.id.stop:
			if (isPlaylistPlaying()) {
				i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		
		case R.id.share:
			String message = "";
			// Without a playlist, the share text uses the activity title alone.
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(this.trackIndex);
				if (item1 != null) {
					String trackTitle = item1.title;
					String author = item1.artist;
					String artist = item1.album;
					String date = item1.date;
	
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
	
					if (hasAuthor || hasArtist || hasDate) {
						
						trackTitle = trackTitle + " (";
						if (hasAuthor) {
							trackTitle = trackTitle + author;
							if (hasArtist) {
								trackTitle = trackTitle + ", " + artist;
							}
							if (hasDate) {
								Date dateTime = DateParser.parse(date);
								if (dateTime != null) {
									trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasArtist) {
							trackTitle = trackTitle + artist;
							if (hasDate) {
								Date dateTime = DateParser.parse(date);
								if (dateTime != null) {
									trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date dateTime = DateParser.parse(date);
							if (dateTime != null) {
								trackTitle = trackTitle + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						trackTitle = trackTitle + ")";
					}
					message = trackTitle + " ";
					message += item1.uri;
				}
				// With a playlist but no item at trackIndex, message stays empty, so the shared
				// text is formatted with an empty title.
				title = message;
			}
	
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The listening_to string receives the built title as its single argument, and the
			// system chooser handles ACTION_SEND.
			String shareText = getString(R.string.listening_to, title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			return true;

		case R.id.preferences:
			final Intent prefsActivity = new Intent(this, PodcastPreferences.class);
			startActivity(prefsActivity);
			return true;

		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds this playlist and is on the shown index, whether it is playing,
	 * paused or stopped; isPlaying or isPaused must be checked separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;		
	}

	/**
	 * Uses only the playlist's own current index, with no service involved.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Checks only that the service holds this playlist, not which track it is on or whether it
	 * plays.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Go-to-track shows when the service holds this playlist and its current index is a track
	 * other than the shown one. Download, cancel and delete need the cache flag, a bound cache and
	 * a playlist; otherwise all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackMenuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				enabled = currentPlaylist && currentTrack != -1 && currentTrack != trackIndex;
			}
			gotoTrackMenuItem.setVisible(enabled);
		}
		
		if (cacheEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable means the item can be fetched and is not yet cached; cancel is then
			// shown while it is queued or downloading.
			if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri)) {
				downloadable = true;
			}
	
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Matches DOWNLOADING only, while isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		if (cacheState == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;		
    }

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Rejects null and empty names, so an empty getCurrentUri, meaning no playlist or no valid
	 * track, never counts as a match.
	 */
	private boolean isPlayingFile(String file) {
    	return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

	/**
	 * Only a positive saved position is applied; 0 or below leaves the seek bar and time text as
	 * they are.
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
		CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return cacheState;    	
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers compare against it or
     * pass it to the cache as is.
     */
    private String getCurrentUri() {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			return item.uri;
    		}
    	}
    	return "";
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under "Track" in onCreate so the same episode is shown after the activity is
		// recreated.
		outState.putInt("Track", trackIndex);
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				// The cache is marked PAUSED before the PAUSE intent is sent, so the status is
				// already stored when the service's state broadcast arrives.
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

    /**
     * Checks cases in a fixed order: an invalid index stops, a local file plays directly, a live
     * or non-downloadable item does nothing, an unbound cache shows a toast, a cached file plays,
     * STREAM mode streams, and any other mode starts a download. Each play intent carries the
     * track, player type 2 and the seek bar position as SEEK_TO, and that position is also saved
     * in the cache, so playback resumes where the bar shows.
     */
    private void playEpisode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// Claims the service for this playlist before any play intent, so the service resolves
			// TRACK_INDEX against this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile()) {
			Intent service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, position);
			}
			setStatusFromCache(CacheItem.CacheState.PLAYING);
			startAudioService(service);
			return;
		}
		// Live streams and non-downloadable remote items are not played from this screen.
		if (item.isLiveStream() || !item.isDownloadable()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.isAvailable(item.uri)) {
			Intent service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// Shows STREAMING when the service is already streaming this very uri, otherwise
			// PLAYING from the cache.
			setStatusFromCache(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(service);
			return;
		}
		if (mode == PlayMode.STREAM) {
			Intent service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// Mirror of the cached case: PLAYING when the service already plays this uri locally,
			// otherwise STREAMING.
			setStatusFromCache(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(service);
			return;
		}
		// The seek position is stored before the download starts so the autoplay after it begins
		// there; the true flag corresponds to the AUTOPLAY extra used by the intent fallback in
		// the download actions.
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekProgress());
					if (!audioCacheService.download(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	}
		return 0;
	}

	private void setCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
    }

	private void setStatusMessage(String msg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(msg);
		}
    }

    private void setTotalTime(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
    }

	/**
	 * An index with no item leaves trackIndex and all views unchanged. Otherwise the title, an "x
	 * of y" counter, a date, the description, the cache status, the saved progress and the
	 * duration are filled in, then the menus and play state are synced.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = "";
				String subtitle = "";
				String dateString = null;
		
				title = item.title;
				subtitle = item.description;
		
				// A parsable date becomes a span relative to now at minute resolution; an
				// unparsable date is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date dateTime = DateParser.parse(item.date);
					Date now = new Date();
					if (dateTime != null) {
						dateString = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}
		
				String artistName = "";
		
				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
		
				text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The counter is 1-based: index 0 in a 12-item playlist formats x_of_y with 1
					// and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				} else if (text != null) {
					text.setVisibility(View.GONE);
				}
				text = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (text != null) {
						text.setText(dateString);
						text.setVisibility(View.VISIBLE);
					}
				} else if (text != null) {
					text.setVisibility(View.GONE);
				}
				text = (TextView) findViewById(R.id.description_text);
		
				if (text != null) {
					// A null description shows the no_description placeholder; an empty one is
					// shown as an empty text.
					text.setText(subtitle == null ? getString(R.string.no_description) : subtitle);
				}
				
		        TextView artistsHeading = (TextView) findViewById(R.id.artist_heading);
		        View artistsLine = findViewById(R.id.artist_line);
		        text = (TextView) findViewById(R.id.artist_text);

		        // artistName stays empty here, so the artist heading, line and text are hidden.
		        if (artistName.length() > 0) {
			        if (artistsHeading != null) {
			        	artistsHeading.setVisibility(View.VISIBLE);
			        }
			        if (artistsLine != null) {
			        	artistsLine.setVisibility(View.VISIBLE);
			        }
			        if (text != null) {
			        	text.setText(artistName);
				        text.setVisibility(View.VISIBLE);
			        }
		        } else {
			        if (artistsHeading != null) {
			        	artistsHeading.setVisibility(View.GONE);
			        }
			        if (artistsLine != null) {
			        	artistsLine.setVisibility(View.GONE);
			        }
			        if (text != null) {
				        text.setVisibility(View.GONE);
			        }
		        }
		        
		        updateCacheStatus(item.uri);
	
				// The download bar stays visible only while this uri is downloading;
				// FileDownloaderReceiver updates it from then on.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCachedProgress(item.uri);
		
				// item.duration is in seconds and the seek bar uses milliseconds: 90 gives a max
				// of 90000. updateSeekBar replaces this with the service's own duration once this
				// track is prepared.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
		
				updateGotoTrackMenu();
				
				updateMenuItems();
				
				syncWithService();
				
				getActivityTitleForAnalytics();
		
				String screenName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Applies the service's current state to the buttons, seek bar, blinking and status text in
	 * the same way STATE_CHANGED broadcasts do, but reads the state directly so the screen is
	 * right without waiting for a broadcast.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				String uri = getCurrentUri();
				CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
				setStatusFromCache(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				setStatusFromCache(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				String uri = getCurrentUri();
				CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
				setStatusFromCache(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex); 
					if (item != null && item.isDownloadable()) {
						// Buffering is shown only when the item has to come over the network,
						// meaning it is not in the cache or the cache is unbound.
						if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Visibility changes only when it differs from the current value, and the menu is invalidated
	 * once if anything changed, so frequent progress broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuItems() {
		boolean handle = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri)) {
				downloadable = true;
			}

			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean newVisible = downloadable && canDownload(uri);
				if (visible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					handle = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Cancel here follows isDownloading, so an item that is only QUEUED does not show
				// it from this path.
				boolean newVisible = downloadable && isDownloading(uri);
				if (visible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					handle = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean newVisible = audioCacheService.isAvailable(getCurrentUri());
				if (visible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					handle = true;
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				handle = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				handle = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				handle = true;
			}
		}
		if (handle) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			setStatusFromCache(cacheState);
		}
	}

	/**
	 * Shows go-to-track when the service holds this playlist and the playlist's current index is
	 * not the shown track; the menu is invalidated only on an actual change.
	 */
	private void updateGotoTrackMenu() {
		if (gotoTrackMenuItem != null) {
			boolean visible = gotoTrackMenuItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
				newVisible = true;
			}
			if (visible != newVisible) {
				gotoTrackMenuItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Always re-finds the bar. When the service is prepared on the shown track, the bar takes the
     * service's duration and position in milliseconds, and progressUpdater is scheduled every 1000
     * ms while playing. Otherwise the cache's saved progress is shown. Either way the change
     * listener is reinstalled and the buttons are synced. Nothing happens while the service is
     * unbound.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
    		boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean currentTrackPlaying = playlistPlaying && audioService.currentTrackIndex == trackIndex;
    		if (audioService.isPrepared() && currentTrackPlaying) {
    			seekBar.setMax(audioService.getDuration());
    			int progress = audioService.getPosition();
    			if (progress > 0) {
    				seekBar.setProgress(progress);
    				setCurrentTime(TimeFormatter.formatMillis(progress));
    			} else {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    			int length = audioService.getDuration();
    			if (length > 0) {
    				setTotalTime(TimeFormatter.formatMillis(length));
    			} else {
		    		setTotalTime("0:00");
    			}
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000L);
    			}
    		} else {
    			AudioItem audioItem = null;
	    		if (playlist != null) {
	    			audioItem = playlist.getItem(trackIndex);
	    		}
	    		if (audioCacheService != null && audioItem != null) {
	    			int progress = audioCacheService.getProgress(audioItem.uri);
	    			if (progress > 0) {
	    				seekBar.setProgress(progress);
	    				setCurrentTime(TimeFormatter.formatMillis(progress));
	    			} else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    		} else {
	    			seekBar.setProgress(0);
	    		}
    		}
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags act, so setProgress calls from the service updates do not
					// loop back as seeks. The service seeks only on its current track, but the
					// position is saved in the cache either way and becomes SEEK_TO on the next
					// play.
					if (fromUser) {
						if (audioService != null) {
				    		boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean currentTrackPlaying = playlistPlaying && audioService.currentTrackIndex == trackIndex;
							if (currentTrackPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
	    	// Refers to the outer currentTrackPlaying, so pause is shown only when the service
	    	// plays the shown track.
	    	boolean playing = audioService.isPlaying() && currentTrackPlaying;
	    	updatePlayPauseButtons(playing);
    	}
    }

	/**
	 * Starting and stopping are delegated to BlinkTimer, whose runnable below does the toggling.
	 */
	private void startBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }
    	
	/**
	 * Restores visibility on stop because blinking may have left the text INVISIBLE; this is
	 * skipped when the time view has not been looked up yet.
	 */
	private void stopBlink() {
    	if (blinkTimer != null && timeCurrentText != null) {
    		blinkTimer.stop();
    		timeCurrentText.setVisibility(View.VISIBLE);
    	}
    }
    	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentText != null) {
				// Each tick flips between VISIBLE and INVISIBLE; INVISIBLE keeps the layout width,
				// so the neighbouring views do not shift.
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });

    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every second only while playing, so it ends on pause or stop;
			// updateSeekBar and the Playing broadcast start it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
		    	boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrackPlaying = playlistPlaying && audioService.currentTrackIndex == trackIndex;
				if (currentTrackPlaying) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");							
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
    };
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		// STATE_CHANGED is applied only when it comes from player type 2, the shown track is
    		// the playlist's current index and the broadcast item equals that current item. Any
    		// other state change resets the screen to idle.
    		if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
    			AudioItem item = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				boolean match = playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()); 
				if (match) {
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for any other string.
					AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
	    			updatePlayPauseButtons(s == AudioService.PlaybackState.Playing);
		            if (s == AudioService.PlaybackState.Playing) {
		            	updateSeekBar();
	        			stopBlink();
	        			String uri = getCurrentUri();
	        			CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
	        			setStatusFromCache(cacheState);
	        		} else if (s == AudioService.PlaybackState.Paused) {
	        			startBlink();
	        			setStatusFromCache(CacheItem.CacheState.PAUSED);
	        		} else if (s == AudioService.PlaybackState.Stopped) {
	        			resetSeekBar();
	        			stopBlink();
	        			String uri = getCurrentUri();
	        			CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
	        			setStatusFromCache(cacheState);
	        		} else if (s == AudioService.PlaybackState.Preparing) {
	        			stopBlink();
	        			if (playlist != null) {
	    					AudioItem item2 = playlist.getItem(trackIndex); 
	    					if (item2 != null && item2.isDownloadable()) {
	    						if (audioCacheService == null || !audioCacheService.isAvailable(item2.uri)) {
	    							setStatusMessage(getString(R.string.buffering));
	    						}
	    					}
	        			}
	        		}
	
		            // Only a change to Playing refreshes the go-to-track item.
		            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	        			updateGotoTrackMenu();
	        		}
				} else {
					// A state change for another track or player resets the seek bar and shows the
					// play button without blinking.
					resetSeekBar();
		            updatePlayPauseButtons(false);
		            stopBlink();
		        }
    		} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
    			String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
    			// Positions for other files are ignored; a matching position updates the bar and
    			// is saved so a later play resumes there.
    			if (isPlayingFile(file)) {
	    			int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
	    			if (getSeekBar() != null) {
		    			seekBar.setProgress(position);
		    			setCurrentTime(TimeFormatter.formatMillis(position));
	    			}
	    			
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
    			int track = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
    			// Follows the service to its new track only when it plays this playlist and the
    			// index differs from the shown one.
    			if (track != trackIndex && isPlaylistPlaying()) {
					showTrack(track);
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
    			if (audioService != null) {
    				// The error status is shown only while the audio service is bound.
    				setStatusFromCache(CacheItem.CacheState.ERROR);
    			}
    		}
        }
    }

	/**
	 * Used for the Stopped state and for broadcasts about other tracks; the time text is set even
	 * when no bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			// Download broadcasts for any uri other than the shown one, or with a missing or
    			// empty uri, are ignored.
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
	    			long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
	    			// With a known total, the status shows progress out of the total and the bar
	    			// uses the values from toProgressUnits, hiding once progress reaches max. An
	    			// unknown total (0) shows only the byte count and leaves the bar as it is.
	    			if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	    				int progress = TimeFormatter.toProgressUnits(progressBytes);
	    				int max = TimeFormatter.toProgressUnits(totalBytes);
	    				if (downloadProgress == null) {
	    					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    				}
	    				if (downloadProgress != null) {
		    				downloadProgress.setMax(max);
		    				downloadProgress.setProgress(progress);
		    				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
	    				}
	    			} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
	    			}
	    			// Called on every progress event so the download and cancel items follow the
	    			// download as it moves through its states.
	    			updateMenuItems();
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusFromCache(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown inside error_message;
					// otherwise the generic ERROR label is used.
					if (msg != null && msg.length() > 0) {
		    			setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
    		}
        }
    }

    /**
     * Looks the bar up if needed, then hides it with GONE so it takes no space.
     */
    private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		// STATUS_CHANGE carries a CacheState constant name; a null status is skipped, and
    		// Enum.valueOf throws on an unknown name.
    		if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
	    			String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
	    			if (status != null) {
	    				CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
	    				setStatusFromCache(cacheState);
	    				updateMenuItems();
	    			}
	    		}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    				updateMenuItems();
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides, menus
    				// refresh and the status shows DOWNLOADED.
    				hideDownloadProgress();
    				updateMenuItems();
    				setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
    				if (audioCacheService != null && playlist != null) {
    					// -1 means no audio service plays this track, and then only the status is stored.
    					// Otherwise the position is whatever the audio service currently reports.
    					int currentPosition = -1;
    					if (isCurrentTrackPlaying()) {
    						currentPosition = audioService.getPosition();
    					}
    					if (currentPosition != -1) {
    						audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
    					} else {
    						audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
    					}    					
    				}
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    				setStatusFromCache(CacheItem.CacheState.CANCELLED);
    				updateMenuItems();
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
		    			setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    	    		// The deleted message stays for 4.5 seconds, after which the status is rebuilt
    	    		// from the service's playing or paused state, or else from the cache state,
    	    		// and the menus are refreshed.
    	    		setStatusMessage(context.getString(R.string.status_deleted));
    	    		
    	    		if (handler != null) { 
    	    			handler.postDelayed(new Runnable() {
    	    				@Override
    	    				public final void run() {
    	    					if (audioService != null) {
    	    						if (audioService.isPlaying()) {
    	    							setStatusFromCache(CacheItem.CacheState.PLAYING);  
    	    						} else if (audioService.isPaused()) {
									    setStatusFromCache(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
										setStatusFromCache(cacheState);
									}
    	    					} else if (audioCacheService != null) {
									CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
									setStatusFromCache(cacheState);
								}    	    					
								updateMenuItems();
    	    					}
    	    				}, 4500L);
    	    		}

					// The toast is shown at once, independent of the delayed status restore.
					Toast.makeText(Podcast31244_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
    			if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31244_cache.dat"))) {
    				updateMenuItems();
    			}
    		} 
        }
    }

	/**
	 * Runs in a fixed order: load the playlist, show the track from trackIndex or else the
	 * intent's TRACK_INDEX, read the play mode, bind the audio service, start and bind the cache
	 * service, register the receivers, then refresh the seek bar. The track is shown before either
	 * service connects, so the cache-dependent parts are filled again in onServiceConnected.
	 */
	@Override
	public void onStart() {
        super.onStart();
        
		if (playlist == null) {
    		playlist = Podcast31244_PlaylistManager.getCurrentPlaylist();
    	}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		// Read on every start so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
		// binding, and startAudioService starts it properly when playback begins.
		if (!serviceBound && !audioBindPending) {
        	audioBindPending = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
        
		if (!cacheBound && !cacheBindPending) {
        	cacheBindPending = true;
        	Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
        	// The cache service is started and then bound; BIND_WAIVE_PRIORITY keeps this binding
        	// from raising the service's scheduling or memory priority.
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    	} else if (cacheBound && audioCacheService != null) {
    		audioCacheService.selectCache("audio_cache.dat");
    		audioCacheService.requestMerge("Podcast31244_cache.dat");
    	}
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so every visible period has exactly one
        // registration.
        if (audioReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
        	intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (downloadReceiver == null) {
        	IntentFilter completeFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
        	completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
            	broadcastManager.registerReceiver(downloadReceiver, completeFilter);
            }
        }
        
        if (cacheReceiver == null) {
        	IntentFilter completeFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
        	completeFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
        	completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	broadcastManager.registerReceiver(cacheReceiver, completeFilter);
            }
        }

		// The services are usually not connected yet, so this mainly finds the bar; the connection
		// callbacks refresh it again.
		updateSeekBar();		
	}


	@Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		// A background color of -1 leaves the controls and header unpainted; the title color is
		// always passed on, where -1 means use the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

    @Override
	public void onStop() {
		super.onStop();
		// Called before the unbinding below, while audioCacheService may still be set.
		AudioCacheService.requestSave(this, audioCacheService);
        // Flags are cleared together with the unbind so the next onStart binds both services
        // again.
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	audioBindPending = false;
        	audioService = null;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBindPending = false;
        	audioCacheService = null;
        }

        if (audioReceiver != null) {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloadReceiver != null) {
        	broadcastManager.unregisterReceiver(downloadReceiver);
        	downloadReceiver = null;
        }
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Dropping these view references makes the lazy lookups find fresh views after the next
        // start.
        statusText = null;
        seekBar = null;
	}

	@Override
	protected void setContentView() {
		// The superclass calls this to set the layout, which holds the music_controls stub that
		// onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
}
