/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, timing and
 * status text, an options menu and a long-press context menu for playing, downloading and deleting
 * a cached copy. In onStart it binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers, and in onStop it saves the cache, unbinds both services and
 * unregisters the receivers. The shared state is the playlist and trackIndex: getCurrentUrl
 * derives the episode URL from them, and each receiver drops events whose URI differs from that
 * URL. loadTrack changes the shown episode and refreshes views, cache status, menu items and
 * playback controls from the two services.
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

public class Podcast31230_Episode extends AndromoActivity {
	/**
	 * Reacts to cache-service broadcasts. Every branch except LOADED compares the event URI with
	 * getCurrentUrl and requires it to be non-empty, so an event for another episode, or one sent
	 * while no episode is loaded (getCurrentUrl returns ""), changes nothing on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED names a cache file, not an episode URI, so it is matched against the two
			// cache files that cacheConnection and onStart select and merge. A load of either file
			// can change which menu entries apply.
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (filename != null && (
						filename.equals("audio_cache.dat") ||
						filename.equals("Podcast31230_cache.dat"))) {
	                // Visibility is recomputed from the cache service's current view of the
	                // episode, not from the broadcast itself.
	                updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The download bar is hidden before the status text changes, so a finished
					// download does not leave a full bar behind.
					hideDownloadProgress();
					updateCacheMenuItems();
					setCacheStatusText(CacheState.DOWNLOADED);
					// save position and status
					if (audioCacheService != null && playlist != null) {
						int pos = -1;
						if (isPlayingCurrentTrack())
							pos = audioService.getPosition();
						if (pos != -1)
							audioCacheService.setProgressAndStatus(fromUri, pos, CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The "deleted" message is temporary: the posted runnable replaces it 4.5
					// seconds later with the status derived from the player and the cache.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// we need to restore status
								CacheState status = null;
								// Precedence for the restored text is player playing, then player
								// paused, then the status stored in the cache for the current URL.
								// Without the audio service only the cache status is used, and
								// with neither service bound the deletion message stays while the
								// menu items are still refreshed.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheState.PLAYING;
										setCacheStatusText(status);
									} else if (audioService.isPaused()) {
										status = CacheState.PAUSED;
										setCacheStatusText(status);
									} else {
										if (audioCacheService != null) {
											status = audioCacheService.getStatus(getCurrentUrl());
											setCacheStatusText(status);
										}
									}
								} else {
									if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentUrl());
										setCacheStatusText(status);
									}									
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					// The toast is shown at once, independently of the delayed status restore.
					Toast toast = Toast.makeText(Podcast31230_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();					
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setCacheStatusText(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// A non-empty message from the cache is shown in place of the generic ERROR
					// label; a null or empty message falls back to the label.
					String errorMsg = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						setCacheStatusText(CacheState.ERROR);
					updateCacheMenuItems();
				}				
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE sends the URI in the FILE extra, not FROM_URI, but it is matched
				// against the same current URL.
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String statusStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
					if (statusStr != null) {
						// The status string must be the exact name of a CacheState constant,
						// because Enum.valueOf throws IllegalArgumentException for any other name.
						CacheState status = CacheState.valueOf(statusStr);
						setCacheStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Reacts to player broadcasts for state, position, track and errors. Only STATE_CHANGED and
	 * POSITION_CHANGED are filtered to this screen's episode; TRACK_CHANGED is filtered by
	 * playlist and ERROR is not filtered.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				// A state change applies to this screen only when it comes from player type 2,
				// when the playlist's current index is this track and when the broadcast item is
				// the same as the playlist's current item. Any other state change resets the
				// controls to not-playing: zeroed seek bar, play button shown, no blinking.
				if (playerType == 2 &&
						playlist != null && 
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && 
						(currentItem.isSameAs(playlist.getCurrentItem()))) {
					CacheState status = null;
					// The mapping below matches syncWithService. Playing refreshes the seek bar
					// and stops blinking. Paused blinks the current time. Stopped zeroes the bar.
					// Preparing shows "buffering" only for a downloadable item with no cached
					// file. Playing and Stopped show the cache's status when it has one, and
					// otherwise PLAYING or STOPPED.
					updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						status = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
					} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						startBlinking();
						status = CacheState.PAUSED;
					} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						status = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
					} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable()) {
									boolean cachedFileExists = false;
									if (audioCacheService != null)
										cachedFileExists = audioCacheService.isAvailable(item.uri);
									if (!cachedFileExists)
										setStatusMessage(Podcast31230_Episode.this.getString(R.string.buffering));
								}
							}
						}
					}
					if (status != null)
						setCacheStatusText(status);
					// This branch requires the playlist's current index to equal trackIndex, so
					// isCurrentTrack is true and updateGotoCurrentItem hides the go-to item if it
					// was shown.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				// Positions are in milliseconds. The position is shown on the bar and also stored
				// as the episode's cached progress, which showCachedProgress and updateSeekBar
				// read back later, for example after the screen is reopened.
				if (isCurrentFile(filename)) {
					int pos = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));						
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, pos);
					}
				}
	        } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// nothing to update on this screen
	        } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
	    		// The local trackIndex hides the field, so the field is reached through the
	    		// outer-instance qualifier. The screen moves to the new track only if the service
	    		// is playing this screen's playlist (compared by isSamePlaylist) and the index
	    		// actually changed.
	    		int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
	    		if (trackIndex != Podcast31230_Episode.this.trackIndex && isPlaylistActive()) {
	    			loadTrack(trackIndex);
	    		}
	        } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
	        	// Player errors carry no URI, so the ERROR label is shown for any player error
	        	// while the service is bound.
	        	if (audioService != null) {
	        		setCacheStatusText(CacheState.ERROR);
	        	}
	        }
		}
	}
	/**
	 * Reacts to downloader broadcasts for progress, cancellation and errors, again filtered by the
	 * current URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {				
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
					// A positive total gives an "x of y" message and a determinate bar. An unknown
					// total (0) gives a byte count only and leaves the bar as it was.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
	                    // ProgressBar takes int values, so both byte counts are converted to
	                    // progress units with the same conversion, which keeps their ratio on the
	                    // bar comparable.
	                    int intProgress = TimeFormatter.toProgressUnits(progressBytes);
	                    int intTotal = TimeFormatter.toProgressUnits(totalBytes);
	    				if (downloadProgress == null) {
	    					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    				}
	    				if (downloadProgress != null) {
	    					downloadProgress.setMax(intTotal);
	    					downloadProgress.setProgress(intProgress);
	    					// The bar hides itself once progress reaches the total, so a completed
	    					// transfer does not leave a full bar on screen even before the cache
	    					// reports DOWNLOADED.
	    					downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
	    				}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, 
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setCacheStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String errorMsg = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						setCacheStatusText(CacheState.ERROR);
					// On error the bar is hidden whether or not a message was supplied.
					hideDownloadProgress();
					updateCacheMenuItems();
				}				
			}
		}
	}
	
	/**
	 * Click handler that pauses. The instance is kept in pauseListener so updatePlayPauseButtons
	 * can swap it onto the buttons container.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Click handler that plays the episode in the play mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}
		@Override
		public void onClick(View v) {
			playEpisode(streamMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Resource id of the podcast source, looked up once in onCreate while still -1; loadTrack
	 * reads it when building the source name.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is loaded. getCurrentUrl, the
	 * receivers' filtering and every "this track" check derive from it, and it is saved under
	 * "Track" in the instance state.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * The same playlist instance may be replaced by the service's instance in onServiceConnected
	 * when isSamePlaylist matches, so both sides share the current index.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True from a successful onServiceConnected until onStop or onServiceDisconnected.
	 * playerBindRequested blocks a second bindService while a bind is pending; onStop resets both
	 * flags so the next onStart binds again.
	 */
	private boolean serviceConnected;
	private boolean playerBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service connection, reset in onStop and
	 * onServiceDisconnected.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Play mode used by the play button and context entry 15, replaced in onStart with the
	 * preference value.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	private int toolbarColor;
	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete options, and
	 * onCreateContextMenu adds no download entries.
	 */
	private static boolean downloadsEnabled = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Menu items captured in onCreateOptionsMenu. They stay null until the options menu exists,
	 * which is why each updater checks them for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView statusText;
	/**
	 * Views looked up lazily by their setters and kept as fields; onStop clears statusText and
	 * seekBar so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	private LocalBroadcastManager broadcastManager;

	// toggles the current time text on every pulse
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each pulse shows or hides the time, then flips blinkVisible, so consecutive pulses
			// alternate. stopBlinking sets the view visible again to end the effect on a visible
			// state.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;	
	/**
	 * A Handler built with no arguments uses the looper of the thread that builds it, here the
	 * thread constructing the activity, so the delayed status restore runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int accentColor = 0xDFFFFFFF;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Checking by id first lets the context menu builder call this several times with the same id
	 * without adding a duplicate entry.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}
	/**
	 * Returns false while the cache service is unbound or while the URI is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, and true for every other state, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String uri) {
		boolean available = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED ||
					status == CacheState.PLAYING)
				available = false;
			else
				available = true;
		}
		return available;
	}

	private void setCacheStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show no text, so an idle episode has an empty status line; every
			// other state shows its label.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * After giving the playlist to the service, the path depends on the item. A local file is
	 * played directly. A downloadable, non-live item is played from the cache if cached, streamed
	 * in STREAM mode, and otherwise queued for download. A live stream or a non-downloadable
	 * remote item gets no play request from here.
	 */
	private void playEpisode(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is given this playlist, player type 2 and the active flag before any
			// PLAY intent, so the TRACK_INDEX in the intent refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile()) {
					// play the file directly
					Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar, in milliseconds, and is also
					// stored as cached progress so the resume point survives even if playback does
					// not start.
					int pos = getSeekPosition();
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, pos);
					setCacheStatusText(CacheState.PLAYING);
					startPlayerService(i);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						boolean cachedFileExists = audioCacheService.isAvailable(item.uri);
						if (cachedFileExists) {
							Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							int pos = getSeekPosition();
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
							audioCacheService.setProgress(item.uri, pos);
							// The label is a guess made before the service reports: STREAMING if
							// the service is already on this URL and streaming it, and PLAYING
							// otherwise. A later STATE_CHANGED broadcast replaces it.
							setCacheStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && 
									audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
							startPlayerService(i);
							return;
						} else if (mode == PlayMode.STREAM) {
							// stream file
							Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							int pos = getSeekPosition();
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
							audioCacheService.setProgress(item.uri, pos);
							// The reverse guess for the stream path: PLAYING if the service is
							// already on this URL with local playback, and STREAMING otherwise.
							setCacheStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && 
									audioService.isLocalPlayback()) ? CacheState.PLAYING : CacheState.STREAMING);
							startPlayerService(i);
							return;								
						} else {
							// download to storage and play
							if (canDownload(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									// The download needs external storage. A missing storage area
									// and a refused start each produce their own toast, and the
									// saved seek position is stored first so playback can resume
									// from it.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.download(uri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}										
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. The container's click listener is
	 * swapped to match, so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing when there is no playlist or no item at index. Otherwise trackIndex is set
	 * first, because getCurrentUrl and every later step read it.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String titleText = item.title;
				String description = item.description;
				String dateText = "";
				// A parseable date becomes a relative span abbreviated to minute resolution; a
				// date that DateParser cannot parse is shown as the raw string; an empty or null
				// date hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = item.date;
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(titleText);
				tv = (TextView)findViewById(R.id.track_text);
				String trackLabelText = "";
				// The label is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
				// x_of_y string.
				if (trackIndex != -1 && playlist != null)
					trackLabelText = Podcast31230_Episode.this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (tv != null && trackLabelText != null && trackLabelText.length() > 0) {
					tv.setText(trackLabelText);
					tv.setVisibility(View.VISIBLE);
				} else if (tv != null)
					tv.setVisibility(View.GONE);
				tv = (TextView)findViewById(R.id.date_text);
				if (tv != null && dateText != null && dateText.length() > 0) {
					tv.setText(dateText);
					tv.setVisibility(View.VISIBLE);
				} else if (tv != null)
					tv.setVisibility(View.GONE);
				tv = (TextView)findViewById(R.id.description_text);
				// A missing description is replaced with the no_description string, so the view is
				// never left showing the previous episode's text.
				if (tv != null)
					tv.setText(description != null ? description : Podcast31230_Episode.this.getString(R.string.no_description));
				{
					// Heading, separator line and artist text share one visibility; with the empty
					// artist string used here the last branch hides all three.
					TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
					View artistHeadingLine = (View)findViewById(R.id.artist_line);
					TextView artistText = (TextView)findViewById(R.id.artist_text);
					String artist = "";
					if (artist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistHeadingLine != null)
							artistHeadingLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(artist);
							artistText.setVisibility(View.VISIBLE);
						}							
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistHeadingLine != null)
							artistHeadingLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
				}
				// The status comes from the cache. The download bar is hidden unless this URI is
				// currently DOWNLOADING, so a bar left from the previous episode disappears.
				refreshCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();
				showCachedProgress(item.uri);
				// Durations are whole seconds while the seek bar works in milliseconds: 300
				// seconds gives a maximum of 300000. A zero duration leaves the previous total and
				// maximum in place.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				updateGotoCurrentItem();
				updateCacheMenuItems();
				// After the views and menus are refreshed, syncWithService aligns the buttons and
				// status with whatever the player is doing right now.
				syncWithService();
				getActivityTitleForAnalytics();
				StringBuilder builder = new StringBuilder();
				builder.append("Podcast")
					.append(" (").append(ResourceLookup.getName(this, sourceId))
					.append(")");
			}
		}
	}
	
	/**
	 * Looks the bar up only when the field is null; updateSeekBar re-reads it, and onStop clears
	 * it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	

	/**
	 * NONE stands for "unknown" while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String uri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		else
			return CacheState.NONE;
	}
	/**
	 * Returns "" when no item is loaded. All comparisons against this value first require a
	 * non-empty URI, so "" never matches anything.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null)
			pos = seekBar.getProgress();
		return pos;		
	}
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);		
	}
	private boolean isCurrentFile(String filename) {
		boolean equals = (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl()));
		return equals;
	}
	
	/**
	 * Uses only the playlist's own current index. isPlayingCurrentTrack instead checks that the
	 * service holds the same playlist and that its current track index is this one.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		boolean downloading = (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING); 
		return downloading;
	}
	/**
	 * Compares playlists with isSamePlaylist, not by reference, so a separate instance describing
	 * the same playlist still counts as active.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(uri);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING); 
	}
	/**
	 * Acts only when the service is on this screen's track. The cache status is set to PAUSED
	 * before the PAUSE intent goes out, so the stored status is updated without waiting for the
	 * player's broadcast.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
			}
			Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null)
			setCacheStatusText(audioCacheService.getStatus(uri));
	}
	/**
	 * Used when playback stops: the bar and the time text both go back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}
	private void setStatusMessage(String s) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(s);
	}
	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	/**
	 * Runs when the player bind completes. A null service reference leaves serviceConnected false,
	 * so the next onStart can bind again.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			serviceConnected = true;
			updateSeekBar();
			// Reconciles playlists. An empty service takes this one. The same playlist is adopted
			// from the service so index state is shared. A different playlist that is preparing,
			// playing or paused is left alone. Any other service playlist is replaced by this one.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;			
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				} else if (currentPlaylist.state == PlaybackState.Preparing || 
						currentPlaylist.state == PlaybackState.Playing ||
						currentPlaylist.state == PlaybackState.Paused) {
					// keep the playlist the service is busy with
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;			
				}
				// The options menu is rebuilt because the go-to-current entry depends on the
				// service, which was unknown until now.
				Podcast31230_Episode.this.supportInvalidateOptionsMenu();
				// Rejoining a paused session resumes the blinking time, but only if the service's
				// item is the one shown here.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
						audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's non-empty
				// player-type-2 playlist when that playlist names this activity class (exact match
				// or contained fragment), then shows that playlist's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String className = Podcast31230_Episode.this.getClass().getName();
					if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache bind completes. It selects the shared cache file, asks for this
	 * podcast's own cache file to be merged in, then refreshes the episode's status and menu
	 * items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)b.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge("Podcast31230_cache.dat");
				if (playlist != null) {
					AudioItem item = null;
					item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						boolean serviceInControl = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						// While the service is playing this track, the live position from
						// updateSeekBar and the position broadcasts is kept, and the stored
						// progress is applied only when the service is elsewhere.
						if (!serviceInControl) {
							showCachedProgress(item.uri);
						}
					}
					Podcast31230_Episode.this.updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Refreshes the bar once a second while the service plays this track. It reposts itself
	 * through seekBar.postDelayed only while playing, so pausing, stopping, a null bar or a lost
	 * service ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				// determine which track corresponds to current track
				boolean playingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean playingCurrentFile = playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
				if (playingCurrentFile) {
			        int pos = audioService.getPosition();
			        // A zero or negative position is shown as the start, 0:00.
			        if (pos > 0) {
			        	seekBar.setProgress(pos); 
						setCurrentTimeText(TimeFormatter.formatMillis(pos));						
			        } else {
			        	seekBar.setProgress(0); 
						setCurrentTimeText("0:00");						
			        }
				}
		        if (audioService.isPlaying())
		            seekBar.postDelayed(progressUpdater, 1000);
		    }
		}
	};

	/**
	 * Only a positive stored position is applied; 0 or less leaves the bar and the time text as
	 * they are.
	 */
	private void showCachedProgress(String uri) {
		if (audioCacheService != null) {
			int cachedPos = audioCacheService.getProgress(uri);
			if (cachedPos > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedPos);
				setCurrentTimeText(TimeFormatter.formatMillis(cachedPos));
			}
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, because restoring visibility
	 * needs that view.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Applies the same state-to-display mapping as the STATE_CHANGED broadcast, but reads the
	 * state from the service directly and does not check the track or the player type.
	 */
	private void syncWithService() {
		PlaybackState state;
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			state = audioService.getState();
			CacheState status = null;
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				status = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				status = CacheState.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				status = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable()) {
							boolean cachedFileExists = false;
							if (audioCacheService != null)
								cachedFileExists = audioCacheService.isAvailable(item.uri);
							if (!cachedFileExists)
								setStatusMessage(Podcast31230_Episode.this.getString(R.string.buffering));
						}
					}
				}
			}
			if (status != null)
				setCacheStatusText(status);
		}
	}
	
	/**
	 * Download and cancel need a cacheable item with no cached copy, delete one with a copy. The
	 * menu is invalidated only when some visibility actually changed. onPrepareOptionsMenu
	 * recomputes the same items each time the menu is shown.
	 */
	private void updateCacheMenuItems() {
        boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item;
			item = playlist.getItem(trackIndex);
			// Example: a downloadable item that is not cached and is in status NONE shows download
			// and hides cancel and delete. Once it is DOWNLOADING, download hides and cancel
			// shows. Here cancel follows DOWNLOADING only, while onPrepareOptionsMenu also counts
			// QUEUED.
			boolean streamingAllowed = (item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri));
			if (downloadItem != null) {
				boolean visibility1 = downloadItem.isVisible();
				boolean visibility2 = streamingAllowed && canDownload(uri);
				if (visibility1 != visibility2) {
					downloadItem.setVisible(visibility2);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visibility1 = cancelDownloadItem.isVisible();
				boolean visibility2 = streamingAllowed && isDownloading(uri);
				if (visibility1 != visibility2) {
					cancelDownloadItem.setVisible(visibility2);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean visibility1 = deleteItem.isVisible();
				boolean visibility2 = item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentUrl());
				if (visibility1 != visibility2) {
					deleteItem.setVisible(visibility2);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) { 
				downloadItem.setVisible(false); 
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { 
				cancelDownloadItem.setVisible(false); 
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) { 
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		if (updated)
			supportInvalidateOptionsMenu();
	}

	private void updateGotoCurrentItem() {
        boolean updated = false;
		if (gotoCurrentItem != null) {
			boolean visibility1;
			boolean visibility2;
			visibility1 = gotoCurrentItem.isVisible();
			// Visible only when the service is bound, an episode is loaded, the service plays this
			// playlist and the playlist's current index is another track, so the entry leads to
			// the playing episode.
			visibility2 = (audioService != null && trackIndex != -1 && 
					isPlaylistActive() && !isCurrentTrack());
			if (visibility1 != visibility2) {
				gotoCurrentItem.setVisible(visibility2);
				updated = true;
			}
		}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * The cache status wins unless it is NONE. For example, playing an episode whose cache status
	 * is DOWNLOADED shows DOWNLOADED rather than PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback) {
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
		return status != CacheState.NONE ? status : fallback;
	}

	/**
	 * startService keeps the player running independently of this screen's binding. Binding
	 * happens only if not yet connected; when connected, the seek bar is refreshed at once, and
	 * otherwise onServiceConnected refreshes it when the bind completes.
	 */
	private void startPlayerService(Intent i) {
		startService(i);
		boolean alreadyBound = serviceConnected;
		if (!alreadyBound) {
			playerBindRequested = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void updateSeekBar() {
		// Looks the bar up on every call, unlike getSeekBar, so a replaced view is picked up.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean playingCurrentFile = playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
			// With the player prepared on this track, the bar takes the service's duration and
			// position, the total time is set and the once-a-second updater starts if playing.
			// Otherwise the bar shows the stored progress for this URI, or 0.
			if (audioService.isPrepared() && playingCurrentFile) {
				seekBar.setMax(audioService.getDuration());
				String text;
			    int position = audioService.getPosition();
			    if (position > 0) {
			    	seekBar.setProgress(position); 
					text = TimeFormatter.formatMillis(position);
			    } else {
			    	seekBar.setProgress(0); 
					text = "0:00";
			    }
			    setCurrentTimeText(text);
				int duration = audioService.getDuration();
				String remainingText;
				if (duration > 0) 
					remainingText = TimeFormatter.formatMillis(duration);
				else
					remainingText = "0:00";
				setTotalTimeText(remainingText);
		        if (audioService.isPlaying())
		            seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int cachedPos = audioCacheService.getProgress(item.uri);
					String text = "";
					if (cachedPos > 0) {
						seekBar.setProgress(cachedPos);
						text = TimeFormatter.formatMillis(cachedPos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each call. The fromUser check ignores
			// setProgress calls made by the code, so the updater's own progress changes never seek
			// the player. A user drag seeks the player only when it is on this track, but always
			// updates the time text and stored progress while the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							// determine which track corresponds to current track
							boolean playingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean playingCurrentFile = playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
							if (playingCurrentFile) {
								audioService.seekTo(progress);
							}
					        setCurrentTimeText(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUrl(), progress);
							}
						}
				 	}
				}			 
				public void onStartTrackingTouch(SeekBar seekbar) {
				}			 
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			});
			// The pause button shows only when the service is playing this very track, not merely
			// some track.
			boolean playing = audioService.isPlaying() && playingCurrentFile; 
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Title string from resources; the play listener, loadTrack and some context actions call this
	 * and discard the result.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31230_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared static ParentChecker.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 are the entries that onCreateContextMenu adds.
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Each download-and-play request takes a fresh request code from
						// IdGenerator, so the play PendingIntent built for it does not share a
						// request code with an earlier one.
						int requestCode = IdGenerator.nextId();
						PendingIntent intentPlay = Podcast31230.createPlayIntent(this, playlist, 
								trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentUrl(), false, true, intentPlay);
						else {
							// While the cache service is unbound, the same request goes to
							// AudioCacheService as a DOWNLOAD intent, with the play PendingIntent
							// as an extra.
							Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
									AudioCacheService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", intentPlay);
							startService(i);
						}
						break;
					}
				}
				return true;
			} case 12: {
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else {
					Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
							AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			} case 13: {
				// Cancelling needs the bound cache service; while it is unbound the entry does
				// nothing but is still reported as handled.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;
			} case 14: {
				playEpisode(PlayMode.STREAM);
				break;
			} case 15: {
				playEpisode(streamMode);
				break;
			} case 16: {
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			} case 17: {
				if (isPlaylistActive()) {
					Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			} case 18: {
				if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and clears the stored progress of the
					// playlist's current item. The bar here is reset only if the service is on
					// this screen's track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0); 
						setCurrentTimeText("0:00");
					}
				}
				return true;
			} case 19: {
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else {
					Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), 
							AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					startService(i);
				}
				return true;
			} default: {
				return super.onContextItemSelected(item);
			}
		}
		// Reached only through the break statements of entries 11, 14 and 15; every other case
		// returns directly.
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Sets up the screen once: the control stub, listeners, context menus, the source id and the
	 * saved track index. Binding, receivers and most track loading happen in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast31230_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	// ViewStub.NO_ID is -1, so the inflated controls keep the id given in their own
        	// layout, which later findViewById calls rely on.
        	stub.setInflatedId(-1);
	        View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play and pause buttons and their container get the long-press context menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = (View)findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

    	if (sourceId == -1)
    		sourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31230");
		if (savedInstanceState != null) {
			// The restored index is loaded here only if a playlist is already present. Otherwise
			// onStart loads it once the playlist manager supplies one, because trackIndex is no
			// longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int playlistIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast31230_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(playlistIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 0xffffffff makes applyAccentColor take the accent from the toolbar theme.
		applyAccentColor(0xffffffff);
	}
	
    /**
     * Builds the long-press menu. Without the cache service or a playlist only the header title is
     * set. A downloadable item with no cached copy gets download, cancel, stream, pause and stop
     * entries as they apply; any other item gets play, pause and stop. Rewind needs a bar position
     * above 0, and delete needs a cached copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        	return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
		String currentUrl = getCurrentUrl();
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentUrl())) {
				if (downloadsEnabled) {
					if (canDownload(currentUrl)) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered while the item is QUEUED or DOWNLOADING, independently of
				// downloadsEnabled.
				if (isQueuedOrDownloading(currentUrl))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheState cacheStatus = getCacheStatus(getCurrentUrl());
                // Streaming is offered only while the cache reports none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for this URL.
                boolean streamingAllowed = audioCacheService != null && !(
                	cacheStatus == CacheState.STREAMING ||
                		cacheStatus == CacheState.DOWNLOADING ||
                		cacheStatus == CacheState.DOWNLOADED ||
                		cacheStatus == CacheState.PLAYING ||
                		cacheStatus == CacheState.PAUSED
                	);
				if (streamingAllowed) { 
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
        				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}			
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
		        		addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentUrl())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
    }
	
	/**
	 * Inflates the menu and stores the go-to, download, cancel and delete items so the updaters
	 * can toggle them later. The share item is either forced into the toolbar with its icon or
	 * removed, depending on shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);			
			}
		} else {
			menu.removeItem(R.id.share);			
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent replaces the playlist with the manager's current one when there is one, and
	 * loads the given index. A missing index (-1) keeps the shown episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist itemList = Podcast31230_PlaylistManager.getCurrentPlaylist();
			if (itemList != null) {
				playlist = itemList;
			}
			int playlistIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (playlistIndex != -1) {
				loadTrack(playlistIndex);
			}
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			// Stop and rewind act only while the service plays this screen's playlist, as their
			// context-menu versions do.
			case R.id.stop:
				if (isPlaylistActive()) {
					i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0); 
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Jumps to the episode the playlist marks as current, with a toast when there is none
			// or when no playlist is loaded.
			case R.id.goto_current_track: 
				if (playlist != null) {
					int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex != -1) {
						loadTrack(playlistIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.delete: {
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else {
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			} case R.id.download: {
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else {
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			} case R.id.cancel_download: {
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;
			} case R.id.share: {
				// Builds "title (album, artist, date) uri" from the fields that are present. For
				// example, a title of Ep 1 and an album of Talks, with no artist and a parseable
				// date, give "Ep 1 (Talks, <date>) <uri>". A date that does not parse is left out.
				// Without a playlist the activity title is shared instead.
				String text = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String template = audioItem.title;
						String category = audioItem.album;
						String artist = audioItem.artist;
						String date = audioItem.date;
						boolean hasCategory = (category != null && category.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasCategory || hasArtist || hasDate) {
							template += " (";
							if (hasCategory) {
								template += category;
								if (hasArtist)
									template += ", " + artist;
								if (hasDate) {
									Date rssDate = DateParser.parse(date);
									if (rssDate != null)
										template += ", " + DateUtils.formatDateTime(Podcast31230_Episode.this, 
											rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);											
								}
							} else if (hasArtist) {
								template += artist;
								if (hasDate) {
									Date rssDate = DateParser.parse(date);
									if (rssDate != null)
										template += ", " + DateUtils.formatDateTime(Podcast31230_Episode.this, 
											rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);											
								}
							} else if (hasDate) {
								Date rssDate = DateParser.parse(date);
								if (rssDate != null)
									template += DateUtils.formatDateTime(Podcast31230_Episode.this, 
										rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);											
							}
							template += ")";
						}
						text = template + " " + audioItem.uri;
					}
					shareText = text;
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts a plain-text ACTION_SEND intent.
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(i);
				return true;
			} case R.id.preferences: {
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			} default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
    public void onPause() {
		super.onPause();
	}
	
	/**
	 * Recomputed each time the menu is shown. Go-to shows when the service holds this playlist and
	 * its current index is neither -1 nor this track. The cache entries show only with
	 * downloadsEnabled, a bound cache and a playlist; otherwise all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				int currentIndex = playlist.getCurrentIndex();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean visible = isCurrentPlaylist && (currentIndex != -1) &&  (currentIndex != trackIndex);
				gotoCurrentItem.setVisible(visible);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (Podcast31230_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamingAllowed = item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri);
			if (downloadItem != null)
				downloadItem.setVisible(streamingAllowed && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(streamingAllowed && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentUrl()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
    	// Saved under "Track", the key onCreate reads back.
    	outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist from the manager if needed, then shows trackIndex or else the intent's
	 * TRACK_INDEX, reads the play mode, binds both services, registers the receivers and refreshes
	 * the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			// try to get playlist from global playlist manager  
			playlist = Podcast31230_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int playlistIndex;
			if (trackIndex != -1) {
				playlistIndex = trackIndex;
				loadTrack(playlistIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					playlistIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (playlistIndex != -1) {
						loadTrack(playlistIndex);
					}
				}
			}
		}
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// bind to the audio service
		if (!serviceConnected) {
			if (!playerBindRequested) {
				playerBindRequested = true;
				// Establish a connection with the service
				Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
				i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				// The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
				// running after onStop unbinds it. If it is already bound, the cache files are
				// selected and merged again instead.
				Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(i);
				bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");			
			audioCacheService.requestMerge("Podcast31230_cache.dat");
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so every start/stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		updateSeekBar();	
	}

	/**
	 * The cache is saved before its service is unbound. The bind flags are reset so the next
	 * onStart binds again, the receivers are removed, and the cached status and seek bar views are
	 * dropped so later lookups find the current views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			// Detach our existing connection.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// unregister receiver
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * 0xffffffff asks for the accent color from the toolbar theme; if the theme attribute resolves
	 * to 0, the previous accentColor stays. Any other value is used as given. The play and pause
	 * icons and the time, status, track and date texts take the color.
	 */
	private void applyAccentColor(int color) {
		if (color == 0xffffffff) {
			int themeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {
				accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeAttribute));			
			}			
		} else {
			accentColor = color;
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
	        playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
	        pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(accentColor);		
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(accentColor);		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(accentColor);		
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(accentColor);		
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(accentColor);		
	}

	/**
	 * A color of -1 leaves the control and header backgrounds unchanged. The secondary color is
	 * always passed on, so a secondary color of 0xffffffff makes applyAccentColor use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if(color != -1) {
        	toolbarColor = color;
        	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        	if (musicControls != null)
        		musicControls.setBackgroundColor(toolbarColor);
        	musicControls = (LinearLayout)findViewById(R.id.episode_header);
        	if (musicControls != null)
        		musicControls.setBackgroundColor(toolbarColor);
        }
        applyAccentColor(secondaryColor);
    }

	@Override
    protected void setContentView() {
        // The layout supplied here holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }
}
