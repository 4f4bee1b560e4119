/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * download or delete it. In onStart it binds to AudioService for playback and to AudioCacheService
 * for offline copies, and it registers three local broadcast receivers; onStop undoes all of this.
 * User actions come from the play and pause buttons, the long-press context menu, the options menu
 * and the seek bar. Each action calls the bound service directly, or sends it an intent when the
 * service is not bound. The services answer through broadcasts, which update the status text, seek
 * bar, buttons and menu items. The state these paths share is playlist, trackIndex and the two
 * service references, and either reference can be null whenever its service is not connected.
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
 * Extends AndromoActivity and overrides its layout, toolbar-colour, analytics and
 * parent-navigation hooks near the end of the class.
 */
public class Podcast31241_Episode extends AndromoActivity {
	/**
	 * Static and shared by every instance. It gates the Download and Download-and-play context
	 * items and the three download-related items in onPrepareOptionsMenu; while it is false those
	 * options items are hidden.
	 */
	private static boolean allowDownloads;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached for the "material" variant.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set in onServiceConnected from the binder's service reference and cleared in onStop or
	 * onServiceDisconnected, so every use must allow for null.
	 */
	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Set before bindService so that onStart does not bind a second time while a connection is
	 * pending; onStop resets it together with audioServiceConnected.
	 */
	private boolean audioServiceBindRequested;
	
	/**
	 * Bound cache service. Status, progress and download calls go through it while it is bound;
	 * without it, actions fall back to sending AudioCacheService intents or are skipped.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Plays the same role for the cache service that audioServiceBindRequested plays for the audio
	 * service.
	 */
	private boolean cacheServiceBindRequested;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created in onCreate; all three receivers are registered on it in onStart and unregistered in
	 * onStop, so they only hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means not looked up yet; onCreate resolves it by resource name, and showTrack passes it
	 * to ResourceLookup.getName.
	 */
	int themeId = -1;
	
	/**
	 * This and the next three menu items are captured in onCreateOptionsMenu and stay null until
	 * the options menu is built, which is why every update checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * This and the following view fields are looked up lazily on first use and then cached; onStop
	 * clears statusText and seekBar so they are found again after a restart.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Comes from Podcast31241_PlaylistManager or is adopted from the audio service when it holds
	 * an equivalent playlist; it can stay null, and most methods then do nothing.
	 */
	private Playlist playlist;
	/**
	 * Position of the displayed episode in playlist; -1 means no episode is shown. Only showTrack
	 * and the saved-state restore change it.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Decides what Play does for a downloadable episode that is not cached: stream it, or download
	 * it. onStart reloads it from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	// Delay, in milliseconds, before the status text is restored after a deletion message
	private final long errorMessageDelay = 4500L;
	/**
	 * Created with the activity, so posted runnables run on the UI thread. It delays restoring the
	 * status text after a cache deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the playback icons and texts. applyAccentColor replaces it; when no toolbar theme
	 * attribute is found it keeps this starting value.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Last dominant toolbar colour passed to onToolbarSwatchReady, used as the background of the
	 * controls and header.
	 */
	private int toolbarColor;

	/**
	 * Looks the seek bar up only when the cached field is null, so callers get the current view
	 * after onStop has cleared the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's view of the file over the playback-derived fallback. For example, a
	 * DOWNLOADED episode that is playing shows DOWNLOADED, not PLAYING. If the cache is unbound or
	 * reports NONE, the fallback is returned.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState fallback) {
		final CacheItem.CacheState cacheStatus = audioCacheService != null
			? audioCacheService.getStatus(fromUri)
			: CacheItem.CacheState.NONE;
		return cacheStatus != CacheItem.CacheState.NONE ? cacheStatus : fallback;
	}

	/**
	 * Passing -1 means the colour is resolved from the toolbar theme; any other value is used as
	 * given. The parameter shadows the field, so the tint is always read from this.accentColor.
	 * Play and pause icons are tinted with SRC_IN so only their opaque shapes take the colour. The
	 * six texts are looked up again on each call rather than taken from the cached fields.
	 */
	private void applyAccentColor(int accentColor) {
		if (accentColor == -1) {
			final int themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				final int toolbarThemeId = ThemeUtils.createThemedContext(this, themeAttrId);
				accentColor = ThemeUtils.resolveColor(toolbarThemeId);
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(this.accentColor);
		}
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.accentColor);
		}
		final TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(this.accentColor);
		}
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}
		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	/**
	 * Starts the service before binding so that it keeps running after this activity unbinds in
	 * onStop. When a connection already exists, onServiceConnected will not fire again, so the
	 * seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only when its id is absent, so no id appears twice in the menu; every item goes
	 * into group 0 with order 0.
	 */
	private static void addMenuItemIfMissing(
		final ContextMenu contextMenu,
		final int itemId,
		final int titleResourceId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, titleResourceId);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label from
	 * getLabel. The text view is looked up lazily, because this runs from receivers and service
	 * callbacks as well.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState != CacheItem.CacheState.STOPPED &&
				cacheState != CacheItem.CacheState.READY) {
				statusText.setText(cacheState.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Wired to the pause button in onCreate and set on buttonsView by updatePlaybackButtons while
	 * playback runs.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * A single instance is reused so that updatePlaybackButtons can switch buttonsView between the
	 * pause and play listeners without allocating new ones.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Plays with the current playMode field, so a tap on a downloadable, uncached episode either
	 * streams it or starts a download, depending on the user's preference.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Picks one of four paths for the episode at trackIndex. A local file plays directly. A
	 * downloadable, non-live item plays from the cache when a copy is available. Otherwise it
	 * streams in STREAM mode or starts a download in any other mode. A live stream or a
	 * non-downloadable remote item matches no branch, so nothing starts. Each play path sends a
	 * PLAY intent carrying TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO from the seek bar.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The service gets the playlist and player type before the PLAY intent is
				// delivered. This lets it resolve TRACK_INDEX against this playlist.
				// setActive(true) is applied here as well.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// For a local file the cache is optional: progress is stored only when the
					// cache service is bound, and playback starts either way.
					if (audioItem.isLocalFile()) {
						// Play from local file
						final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
						// The seek bar works in milliseconds (its max is duration * 1000),
						// so this position is passed as SEEK_TO. It is also stored in the cache so
						// the position is kept if playback does not start.
						final int seekPosition = getSeekPosition();
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
						if (audioCacheService != null) {
							audioCacheService.setProgress(audioItem.uri, seekPosition);
						}
						setStatusText(CacheItem.CacheState.PLAYING);
						startAudioService(intent);
					}
					else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
						// Every non-local path needs the cache service to check availability, so
						// when it is unbound the user only sees a toast.
						if (audioCacheService != null) {
							if (audioCacheService.isAvailable(audioItem.uri)) {
								final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekPosition();
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								// The label is STREAMING only if the service is already streaming
								// this same file; in every other case a cached file is labelled
								// PLAYING.
								setStatusText(audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
								startAudioService(intent);
							}
							else if (playMode == PlayMode.STREAM) {
								// Stream
								final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekPosition();
								intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								// The labels are reversed compared with the cached path: PLAYING
								// appears only if the service already plays this file locally, and
								// everything else shows STREAMING.
								setStatusText(audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isLocalPlayback()
									? CacheItem.CacheState.PLAYING
									: CacheItem.CacheState.STREAMING);
								startAudioService(intent);
							}
							else { // Download
								// canDownload is false while the file is queued, downloading,
								// downloaded or playing, so a repeated tap does nothing. The seek
								// position is saved before download(uri, true), so a later
								// playback resumes where the bar was; a false return from download
								// shows a toast.
								if (canDownload(audioItem.uri)) {
									final String uri = audioItem.uri;
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											audioCacheService.setProgress(audioItem.uri, getSeekPosition());
											if (!audioCacheService.download(uri, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause stays visible. The whole buttons area gets the listener for
	 * the opposite action, so a tap on it toggles playback.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false when the cache is unbound. Otherwise it returns true for every state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, PAUSED or STREAMING allow a
	 * download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		// Skip if file is already downloading or has been downloaded
		final CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED &&
			status != CacheItem.CacheState.DOWNLOADING && 
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Updates the screen only when playlist.getItem returns an item, so a bad position leaves
	 * trackIndex and the views unchanged. The date is shown relative to now at minute resolution
	 * when DateParser can parse it, and as the raw string when it cannot. The "x of y" text is
	 * 1-based: index 0 in a 12-item playlist shows 1 and 12.
	 */
	private void showTrack(int position) {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				trackIndex = position;
				
				final String trackTitle = audioItem.title;
				final String trackDescription = audioItem.description;
				final String artistName = "";
				String trackDate = "";
				
				// An empty or null date leaves trackDate empty, so the date view is hidden further
				// down.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					final Date pubDate = DateParser.parse(audioItem.date);
					final Date now = new Date();
					if (pubDate != null) {
						trackDate = DateUtils.getRelativeTimeSpanString(
							pubDate.getTime(), 
							now.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						trackDate = audioItem.date;
					}
				}
				final TextView trackTitleTextView = (TextView)findViewById(R.id.title_text);
				if (trackTitleTextView != null) {
					trackTitleTextView.setText(trackTitle);
				}
				final TextView trackTextTextView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// trackIndex + 1 turns the 0-based index into the position shown to the user;
					// the playlist size is the total.
					final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextTextView != null) {
						trackTextTextView.setText(trackText);
						trackTextTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackTextTextView != null) {
					trackTextTextView.setVisibility(View.GONE);
				}
				final TextView trackDateTextView = (TextView)findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (trackDateTextView != null) {
						trackDateTextView.setText(trackDate);
						trackDateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackDateTextView != null) {
					trackDateTextView.setVisibility(View.GONE);
				}
				final TextView trackDescriptionTextView = (TextView)findViewById(R.id.description_text);
				if (trackDescriptionTextView != null) {
					if (trackDescription == null) {
						trackDescriptionTextView.setText(getString(R.string.no_description));
					}
					else {
						trackDescriptionTextView.setText(trackDescription);
					}
				}
				final TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				final View artistLineView = (View)findViewById(R.id.artist_line);
				final TextView artistNameTextView = (TextView)findViewById(R.id.artist_text);
				// artistName is the empty string here, so the else branch runs and the artist
				// heading, divider and text are hidden.
				if (artistName.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setText(artistName);
						artistNameTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setVisibility(View.GONE);
					}
				}
				// The status comes from the cache first. The download bar is hidden unless this
				// episode is downloading right now, so a bar left over from another episode
				// disappears.
				refreshStatus(audioItem.uri);

				// Hide download progress bar
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Update seek bar maximum and position
				restoreSeekPosition(audioItem.uri);
				// A duration of 0 or less leaves the total time text and the seek bar maximum at
				// their previous values.
				if (audioItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						// duration is converted to milliseconds to match the service
						// positions. For example, 90 s gives a max of 90000.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// These updates run after trackIndex has changed, because all three read it to
				// decide what to show.
				updateGotoTrackItem();
				updateMenuItems();
				updateControls();
				
				getActivityTitleForAnalytics();
				final String activityType = "Podcast (" +
					ResourceLookup.getName(this, themeId) + ")";
			}
		}
	}


	/**
	 * Does nothing while the cache is unbound; the cache connection callback calls it again once
	 * the cache is bound.
	 */
	private void refreshStatus(String audioUri) {
		if (audioCacheService != null) {
			final CacheItem.CacheState status = audioCacheService.getStatus(audioUri);
			setStatusText(status);
		}
	}

	/**
	 * Despite the name, this only checks that the service holds an equivalent playlist; it does
	 * not look at the play state or the track index.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts; a QUEUED file returns false here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the shown track. After the service's playlist
	 * object has been adopted, that index is the one the service advances.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True only when the service holds an equivalent playlist and its current track index is the
	 * one shown, meaning the service controls this exact episode.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Rejects null and empty strings, so the "" that getCurrentFileUri returns when no item is
	 * shown never counts as a match.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null &&
			fileUri.length() > 0 &&
			fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Only pauses when the service is on this episode. The cache is marked PAUSED before the PAUSE
	 * intent is sent, so the stored status is already PAUSED when the service's STATE_CHANGED
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), 
					CacheItem.CacheState.PAUSED);
			}
			final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns the bar's progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows free text such as progress or error messages; the next setStatusText call overwrites
	 * it.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * NONE stands for an unbound cache, which matches what resolveCacheStatus treats as "no
	 * information".
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers check that
	 * FROM_URI is non-empty before they compare it with this value.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored position moves the bar; 0 or a missing entry leaves the bar and time
	 * text as they are.
	 */
	private void restoreSeekPosition(String audioUri) {
		if (audioCacheService != null) {
			final int seekPosition = audioCacheService.getProgress(audioUri);
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter
						.formatMillis(seekPosition));
				}
			}
		}
	}

	/**
	 * The item shows when the service is bound, an episode is displayed, the service holds this
	 * playlist, and the displayed track is not the playlist's current one. The menu is rebuilt
	 * only when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean visible = gotoCurrentTrackItem.isVisible();
			final boolean newVisible = audioService != null &&
				trackIndex != -1 &&
				isPlaylistPlaying() &&
				!isCurrentTrack();
			if (visible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String total) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(total);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility while the screen is running, and calls
	 * supportInvalidateOptionsMenu once if any item changed. Unlike onPrepareOptionsMenu, it
	 * ignores allowDownloads, and it shows Cancel only for DOWNLOADING, not for QUEUED. Delete
	 * shows for a downloadable item with a cached copy. Download shows for a downloadable item
	 * without a cached copy when canDownload allows it.
	 */
	private void updateMenuItems() {
		boolean updateCommandBar = false;
		if (audioCacheService != null &&
			playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean downloadAllowed = audioItem != null && 
				audioItem.isDownloadable() &&
				!audioCacheService.isAvailable(fileUri);
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean newVisible = downloadAllowed && canDownload(fileUri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					updateCommandBar = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean newVisible = downloadAllowed && isDownloading(fileUri);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					updateCommandBar = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean newVisible = audioItem != null && audioItem.isDownloadable() &&
					audioCacheService.isAvailable(getCurrentFileUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					updateCommandBar = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateCommandBar = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateCommandBar = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateCommandBar = true;
			}
		}
		if (updateCommandBar) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeString);
		}
	}

	/**
	 * Brings the screen in line with the service's current state, using the same state-to-UI
	 * mapping as the STATE_CHANGED branch of AudioServiceReceiver. It reads the service directly
	 * instead of waiting for a broadcast, and it does nothing while the service is unbound.
	 */
	private void updateControls() {
		if (audioService != null) {
			updatePlaybackButtons(audioService.isPlaying());
			final AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				setStatusText(resolveCacheStatus(
					getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				setStatusText(resolveCacheStatus(
					getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				// Display "Buffering" if the file is not cached
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() &&
						(audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from AudioService. STATE_CHANGED updates the controls only when
	 * five checks all pass: PLAYER_TYPE is 2, a playlist exists, the broadcast carries an item,
	 * the playlist's current index is the shown track, and that item is the same as the playlist's
	 * current item. Any other state change resets the bar, shows the play button and stops the
	 * blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				final int type = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				final AudioItem playingItem = (AudioItem)intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				if (type == 2 &&
					playlist != null &&
					playingItem != null && 
					playlist.getCurrentIndex() == trackIndex &&
					playingItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs STATE to be the exact name of a PlaybackState constant; a null
					// or unknown name throws instead of being ignored.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Update playback buttons and status text
					updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheItem.CacheState cacheState;
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						cacheState = resolveCacheStatus(
							getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						cacheState = CacheItem.CacheState.PAUSED;
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						cacheState = resolveCacheStatus(
							getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// Display "Buffering" if the file is not cached
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable()) {
									if (audioCacheService == null ||
										!audioCacheService.isAvailable(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Only a Playing state can move the service onto a different track from the
					// one shown, so the go-to item is refreshed only then.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetProgress();
					updatePlaybackButtons(false);
					stopBlink();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (isCurrentFile(fileUri)) {
					final int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
							.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, seekPosition);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when the service plays this playlist
				// and the index actually changed.
				final int newTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts whose FROM_URI matches the shown episode. The DOWNLOADED
	 * action is in its filter but has no branch here, so those broadcasts are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						final long progress = intent.getLongExtra(
							"net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
						final long max = intent.getLongExtra(
							"net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
						// With a known total, the status text and the progress bar both update,
						// and the bar hides once progress reaches the total. An unknown total of 0
						// updates only the text, using the single-value string.
						if (max > 0) {
							final String progressText = TimeFormatter
								.formatProgress(context, progress, max,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressText);
							// Both byte counts are scaled with TimeFormatter.toProgressUnits
							// before they reach the ProgressBar, which takes int values.
							final int progressKb = TimeFormatter.toProgressUnits(progress);
							final int maxKb = TimeFormatter.toProgressUnits(max);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(maxKb);
								downloadProgress.setProgress(progressKb);
								downloadProgress.setVisibility(progressKb < maxKb
									? View.VISIBLE
									: View.GONE);
							}
						}
						else {
							final String progressText = TimeFormatter
								.formatProgress(context, progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressText);
						}
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message ,errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Each branch first checks that the broadcast's URI
	 * equals the displayed episode's URI, except LOADED, which checks the cache file name against
	 * the two cache files this screen selects and merges.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					filename.equals("Podcast31241_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// When a download completes, the player's current position is stored together
					// with the DOWNLOADED status so the resume point survives. A value of -1 means
					// no service plays this track, and then only the status is changed.
					if (audioCacheService != null && playlist != null) {
						int progress = -1;
						// The position is read only when the service is on this exact episode;
						// otherwise the -1 sentinel selects setStatus.
						if (isCurrentTrackActive()) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							audioCacheService.setProgressAndStatus(fromUri,
								progress, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
				// The "deleted" text stays for errorMessageDelay. After that the runnable restores
				// a status: PLAYING or PAUSED from the service when it is bound and in that state,
				// otherwise the cache's status. It then refreshes the menu so Download can show
				// again. A toast reports the deletion straight away.
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								updateMenuItems();
							} }, errorMessageDelay);
					}
					Toast.makeText(Podcast31241_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message ,errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Reads the URI from FILE rather than FROM_URI. STATUS must name a CacheState
				// constant, or valueOf throws.
				final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (status != null) {
						final CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reconciles the screen's playlist with the service's playlist once the binding is made. An
	 * equivalent playlist is replaced by the service's own object, so indices and state follow the
	 * service. A different playlist is pushed to the service only when it is not preparing,
	 * playing or paused. An empty or missing service playlist is always replaced by this screen's
	 * playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// The binder holds only a reference to the service; if get() returns null, the
			// connection is treated as not made and audioServiceConnected stays false.
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else {
						final AudioService.PlaybackState playbackState = servicePlaylist.state;

						// If current playlist is different from service playlist, and service is
						// not playing, then set the new playlist
						if (playbackState != AudioService.PlaybackState.Preparing &&
							playbackState != AudioService.PlaybackState.Playing &&
							playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					// If the service has no playlist, set ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can decide on the go-to item
				// now that the service is known.
				supportInvalidateOptionsMenu();
				
				// Is audioservice on same track as we are?
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					(audioService.state == AudioService.PlaybackState.Paused)) {
					// Get current item
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}		
			}
			else {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					final String className1 = Podcast31241_Episode.this.getClass().getName();
					if (className1.equals(servicePlaylist.activityClassName) ||
						className1.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		};

		// The system calls this when the service's process is lost, not on unbindService; that is
		// why onStop clears the same fields itself.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Selects the shared audio cache file and merges this podcast's own cache file into it. It
	 * then refreshes the episode's status and menu items. The stored seek position is restored
	 * only when the audio service is not on this track, so the cached value does not overwrite the
	 * live position.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge("Podcast31241_cache.dat");
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshStatus(audioItem.uri);
						boolean samePlaylist;
						if (audioService != null) {
							samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						}
						else {
							samePlaylist = false;
						}
						if (!samePlaylist) {
							restoreSeekPosition(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		};

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Each tick shows or hides the current-time text in turn; statusBlinkVisible keeps which phase
	 * comes next. Nothing happens until timeCurrentText has been looked up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (statusBlinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	private boolean statusBlinkVisible;

	/**
	 * Used while playback is paused, so the elapsed time flashes.
	 */
	private void startBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Works only once timeCurrentText is cached. Visibility is forced back on, so a blink stopped
	 * in its hidden phase does not leave the time invisible.
	 */
	private void stopBlink() {
		if (statusBlinker != null && timeCurrentText != null) {
			statusBlinker.stop();
			// Set timeCurrentText to visible
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31241_activity_title);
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
	 * Parent class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final String[] classes = getResources().
			getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Item ids 11 to 19 are the ones onCreateContextMenu adds. Each case returns true, so only
	 * other ids reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code gives each autoplay PendingIntent its own identity, so
					// a later download-and-play request does not reuse or replace an earlier one.
					final int requestCode = IdGenerator.nextId();
					PendingIntent pendingIntent = Podcast31241.buildPlayPendingIntent(this,
						playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(),
							false, true, pendingIntent);
					}
					else {
						// When the cache service is not bound, the same download-and-autoplay
						// request goes as a DOWNLOAD intent carrying the URI, AUTOPLAY true and
						// the PendingIntent to fire once the file is ready.
						final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			}
			else {
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		
		case 14:
			// Stream
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case 15:
			// Play
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop
			if (isPlaylistPlaying()) {
				// Stop
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Rewinds whatever track the service holds in this playlist, and resets that item's stored
		// progress. The bar itself is reset only when that track is the one shown.
		case 18:
			// Rewind
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case 19:
			// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUri());
			}
			else {
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the episode controls into their stub and registers the play button, the pause
	 * button and the buttons area for the context menu, so a long press opens the audio actions.
	 * It then resolves themeId, tries to restore the saved track and loads the banner ad. Finally
	 * it sends hardware volume keys to the music stream and resolves the accent colour from the
	 * theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast31241_activity_title);

		// Initialize playback UI
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(0xFFFFFFFF);
			final View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// The theme id is looked up by its resource name; the result is used for the analytics
		// label built in showTrack.
		if (themeId == -1) {
			themeId = ResourceLookup.getId(this,
				"net.rendavo.dourous.salehalmaghamsi.Podcast31241");
		}
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				// The launching intent uses the plain key "TRACK_INDEX", not the package-qualified
				// extra names the services use.
				final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31241_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		// Load ads into banner
		AdLoader.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyAccentColor(-1);
	}

	/**
	 * Builds the menu in two ways. A downloadable episode without a cached copy gets download,
	 * cancel, stream, pause and stop items as its state allows. Any other episode gets play, pause
	 * and stop. Rewind and Delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) { return; }

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null &&
			playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null &&
				audioItem.isDownloadable() &&
				!audioCacheService.isAvailable(
					getCurrentFileUri())) {
				// Download
				if (allowDownloads) {
					if (canDownload(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
				}
				// Cancel download
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				final String uri = getCurrentFileUri();
				boolean canStream = false;
				if (audioCacheService != null) {
					final CacheItem.CacheState status = audioCacheService.getStatus(uri);
					// Streaming is offered for every status except STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED; a QUEUED file can still be streamed.
					canStream =
						status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING && 
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				}
				// Stream
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					// Pause
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused())) {
					// Stop
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// isCurrentTrackActive is false when audioService is null, so in this branch Play
				// is always added.
				if (audioService == null) {
					if (!(isCurrentTrackActive() && audioService.isPlaying())) {
						// Play
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!(isCurrentTrackActive() && audioService.isPlaying())) {
						// Play
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						// Pause
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						// Stop
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar has moved past 0, whether it moved from live
			// playback or from a restored cache position.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Rewind
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentFileUri())) {
				// Delete
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so later updates can change
	 * their visibility. The share item is forced into the toolbar with its icon when sharing is
	 * on, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set icon
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load ads into banner
		AdLoader.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The manager's playlist replaces the current one only if it is non-null; the track changes
	 * only when the intent carries a TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = Podcast31241_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id)
		{
		case R.id.cancel_download:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;

		case R.id.delete:
			// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUri());
			}
			else {
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;

		case R.id.download:
			// Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			}
			else {
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// Jumps to the playlist's current index, or shows a toast when there is none or no
		// playlist is loaded.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.preferences:
			final Intent prefIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefIntent);
			return true;

		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Builds the text "title (artist, album, date) uri". For example, title "Ep", artist "A"
		// and no album or date give "Ep (A) <uri>". When the playlist exists but has no item at
		// trackIndex, the shared title is "". When there is no playlist, the activity title is
		// used.
		case R.id.share:
			String shareText = "";
			String title = getTitle().toString();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					final String trackTitle = audioItem.title;
					final String artistName = audioItem.artist;
					final String album = audioItem.album;
					final String publishDate = audioItem.date;
					final boolean hasArtist = (artistName != null && artistName.length() > 0);
					final boolean hasAlbum = (album != null && album.length() > 0);
					final boolean hasDate = (publishDate != null && publishDate.length() > 0);

					title = trackTitle;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artistName;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								final Date pubDate = DateParser.parse(publishDate);
								if (pubDate != null) {
									title += ", " + DateUtils.formatDateTime(this,
										pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum) {
							title += album;
							if (hasDate) {
								final Date pubDate = DateParser.parse(publishDate);
								if (pubDate != null) {
									title += ", " + DateUtils.formatDateTime(this, 
										pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate) {
							Date pubDate = DateParser.parse(publishDate);
							if (pubDate != null) {
								title += DateUtils.formatDateTime(this, pubDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					shareText = title + " " +  audioItem.uri;
				}
				title = shareText;
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(shareIntent);
			return true;

		case R.id.stop:
			if (isPlaylistPlaying()) {
				final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs on every menu rebuild. The go-to item shows when the service holds this playlist and
	 * its current track is set and different from the shown one. Download, cancel and delete are
	 * shown only if allowDownloads is set, the cache is bound and a playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist &&
					currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (allowDownloads &&
			audioCacheService != null &&
			playlist != null) {
			final String fileName = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean downloadAllowed = audioItem != null &&
				audioItem.isDownloadable() &&
				!audioCacheService.isAvailable(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadAllowed && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadAllowed && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() &&
					audioCacheService.isAvailable(getCurrentFileUri()));
			}
		}
		else {
			if (downloadItem != null) { downloadItem.setVisible(false); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
			if (deleteItem != null) { deleteItem.setVisible(false); }
		}
		return super.onPrepareOptionsMenu(menu);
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
	 * Saves trackIndex under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Runs in this order: load the playlist and show a track, read playMode, bind both services,
	 * register the receivers, then sync the seek bar. The audio service is only bound here; it is
	 * started later by Play. The cache service is started and bound, and BIND_WAIVE_PRIORITY keeps
	 * the binding from raising the service's priority. If the cache is already bound, the cache is
	 * selected and merged again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast31241_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if (!audioServiceConnected && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to audio cache service
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		}
		else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Podcast31241_cache.dat");
		}

		// Setup audio service receiver
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Setup file downloader receiver
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		// Setup audio cache service receiver
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Asks for the cache to be saved before unbinding, while the service reference may still be
	 * set. Then both services are unbound, all three receivers are unregistered, and the cached
	 * status text and seek bar views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// The flags are reset here because unbindService does not call onServiceDisconnected.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * Moves the bar back to 0 and shows "0:00" when playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		// Reset seek bar position
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the bar from the service once a second while it plays and stops rescheduling once
	 * playback is no longer active. With seekBar cleared in onStop, the next tick exits without
	 * posting again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = playlist != null &&
					playlist.isSamePlaylist(
						audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
				if (samePlaylist) {
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
							.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// If any chance we're still playing, continue updating
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again. When the service is prepared and on this track, the
	 * maximum, position and total time come live from the service in milliseconds, and the
	 * once-a-second updater starts if it plays. Otherwise the bar shows the cached resume
	 * position, or 0. The button state shows pause only if the service plays this track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null &&
				playlist.isSamePlaylist(
					audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && samePlaylist) {
				// Get current playback position
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter
						.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter
						.formatMillis(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Restore playback position
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					final int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
							.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags are acted on. A drag seeks the service only when it is on this
			// track, but the new position is always shown and stored in the cache, so a later play
			// starts from the chosen point. Nothing happens while the audio service is unbound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					if (audioService != null) {
						boolean samePlaylist = playlist != null &&
							playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (samePlaylist) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlaybackButtons(audioService.isPlaying() && samePlaylist);
		}
	}

	/**
	 * A dominant colour of -1 leaves the backgrounds unchanged. The accent colour is applied in
	 * every case, and -1 there makes applyAccentColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(accentColor);
	}

	/**
	 * Supplies the episode layout that the base class installs; onCreate expects the
	 * music_controls stub and the button views in it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
