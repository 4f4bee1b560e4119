/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. During onStart the activity binds to a playback
 * service and to a cache service that keeps per-URL download state and saved positions, and onStop
 * unbinds both. Until their connections fire, both service references are null, so nearly every
 * method tests them first. State changes come back through three local broadcast receivers, which
 * filter on the current episode URL and then refresh the status text, seek bar, play/pause buttons
 * and menu visibility. The pair playlist plus trackIndex selects the episode, and loadTrack
 * redraws its details whenever trackIndex changes.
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
 * The value 2 is the player type this screen writes into the playback service and into every play
 * intent. State broadcasts and an existing service playlist are treated as belonging to this
 * screen only when they carry that same value.
 */
public class Podcast31242_Episode extends AndromoActivity {
  // Context menu item ids
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Gates the download entries. When it is false, the context menu leaves out download-and-play
   * and download, and onPrepareOptionsMenu hides the download, cancel-download and delete items.
   */
  private static boolean downloadEnabled;
  /**
   * Shared by every instance of this screen and used only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * A value of -1 means the theme id has not been looked up yet. onCreate resolves it once through
   * ResourceLookup.
   */
  int themeIndex = -1;
  /**
   * The index of the displayed episode in playlist, or -1 while none is loaded.
   * onSaveInstanceState writes it under "Track", and onCreate reads it back.
   */
  private int trackIndex = -1;
  private boolean shareEnabled = false;
  private Playlist playlist = null;
  /**
   * Set only after onServiceConnected received a non-null service, and cleared in onStop or on
   * disconnect.
   */
  private boolean audioBound = false;
  /**
   * Set as soon as bindService is called, so a repeated onStart does not bind a second time while
   * a connection is still pending. onStop resets it together with audioBound.
   */
  private boolean audioBindRequested = false;
  /**
   * Unlike audioBound, this is set before the null check in onServiceConnected, so onStop also
   * unbinds a connection whose service reference came back null.
   */
  private boolean cacheBound = false;
  private boolean cacheBindRequested = false;
  /**
   * Flipped on every blink tick, so the next tick applies the opposite visibility to the
   * current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Starts as STREAM and is replaced in each onStart by the user's preferred mode. The play button
   * and the context-menu Play entry both pass it to startPlayback.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  private AudioService audioService = null;
  private AudioCacheService audioCacheService = null;
  private AudioServiceReceiver audioServiceReceiver = null;
  private FileDownloaderReceiver fileDownloaderReceiver = null;
  private AudioCacheServiceReceiver audioCacheReceiver = null;
  /**
   * Assigned in onCreate. onStart and onStop use it to register and unregister the three
   * receivers, so it must be set before onStart runs, and the activity lifecycle guarantees that
   * order.
   */
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Posts the delayed status refresh that follows a "deleted" message.
   */
  private final Handler handler = new Handler();
  /**
   * The tint for the play/pause icons and the player texts. applyColorTheme replaces it with the
   * theme's toolbar color or with the swatch color passed in.
   */
  private int activeColor = -536870913;
  /**
   * Holds the swatch color from onToolbarSwatchReady. It is used for the controls and header
   * backgrounds.
   */
  private int toolbarColor;
  /**
   * These view references are looked up lazily by the helpers below. onStop nulls statusText and
   * seekBar, so those two are found again after a restart.
   */
  private ImageButton playButton = null;
  private ImageButton pauseButton = null;
  private ProgressBar downloadProgress = null;
  private View playerControls = null;
  private TextView statusText = null;
  private SeekBar seekBar = null;
  private TextView timeCurrentText = null;
  private TextView timeTotalText = null;
  /**
   * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
   * checks them before use.
   */
  private MenuItem goToCurrentItem = null;
  private MenuItem downloadItem = null;
  private MenuItem cancelDownloadItem = null;
  private MenuItem deleteItem = null;
  /**
   * The listener objects are created once. setPlayPauseVisibility swaps which of the two the
   * controls container uses.
   */
  private final PlayClickListener playClickListener = new PlayClickListener();
  private final PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Starts playback of the shown episode in the user's preferred play mode.
   */
  final class PlayClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
      startPlayback(playerMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses the shown episode if the service is playing it.
   */
  final class PauseClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Does nothing unless the service holds this playlist and sits on this track. It first marks the
   * cache entry PAUSED so the status survives, then sends the PAUSE action as an intent to the
   * playback service.
   */
  private void pausePlayback() {
    if (isCurrentTrackPlaying()) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
      }

      Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * Brings this screen's playlist and the service's playlist into agreement as soon as the
   * playback service connects.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder hands back the service through serviceReference. If that reference yields null,
      // the connection is left unbound and nothing else happens.
      audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
      if (audioService == null)
        return;
      audioBound = true;
      // Draws the seek bar and buttons right away from the service's current position and state.
      updateSeekBarAndControls();
      if (playlist != null) {
        Playlist serviceList = audioService.getPlaylist();
        // Three cases are handled here. An empty service gets this playlist. An equal playlist is
        // replaced locally by the service's own instance. A different playlist is replaced only
        // when the service is not preparing, playing or paused, so a playlist that is running
        // keeps playing.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(serviceList)) {
          // Adopting the service's object lets getCurrentIndex follow the track the service
          // actually advances to.
          playlist = serviceList;
        } else if (serviceList.state != AudioService.PlaybackState.Preparing &&
                serviceList.state != AudioService.PlaybackState.Playing &&
                serviceList.state != AudioService.PlaybackState.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Makes onPrepareOptionsMenu run again so the "go to current track" item reflects the
        // reconciled playlist.
        supportInvalidateOptionsMenu();
        // Blinking stops when the service is paused on exactly the item this screen shows.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) { // Paused on this same track
          AudioItem item1 = playlist.getCurrentItem();
          AudioItem item2 = audioService.getCurrentItem();
          if (item1 != null && item1.isSameAs(item2)) {
            stopBlink();
          }
        }
      } else { // No playlist yet: adopt the service's playlist if it belongs to this activity
        // The screen has no playlist of its own yet. It adopts the service's list only when that
        // list is non-empty, was set by player type 2, and names this activity class, either
        // exactly or through the stored fragment. It then shows the service's current track.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
          String name = getClass().getName();
          if (name.equals(serviceList.activityClassName) || name.contains(serviceList.classNameFragment)) {
            playlist = serviceList;
            loadTrack(playlist.getCurrentIndex());
          }
        }

      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The service reference is dropped so that no later call reaches a dead service.
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Selects the cache files and restores this episode's cache status and position once the cache
   * service connects.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      if (audioCacheService == null)
        return;
      // Selects the shared cache file first and then requests that the episode-specific file be
      // merged into it. onStart repeats both calls when the service is already bound.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.requestMerge("Podcast31242_cache.dat");
      if (playlist != null) {
        // Get progress or bind status to status bar
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          String url = item.uri;
          refreshCacheStatus(url);
          // Checks whether the playback service is currently on this exact playlist and track.
          boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
          // The saved position is restored only when the service is not playing this track. When
          // it is, POSITION_CHANGED broadcasts drive the seek bar instead.
          if (audioService == null || !currentTrack) { // Progress handled by service when playing
            restoreSeekPosition(url);
          }
        }
	      // The cache state is now known, so the download, cancel and delete options can be
	      // recomputed.
	      updateMenuItems();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Each tick toggles the current-time text. For example, a tick with blinkVisible false hides the
   * text and sets the flag to true, and the next tick shows it again. Receivers start the blinking
   * in every playback state except Paused.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentText != null) {
        timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Forces the text visible as the timer starts, so a previous stop cannot leave it hidden at the
   * outset.
   */
  private void startBlink() {
    if (blinkTask != null && timeCurrentText != null) {
      blinkTask.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only halts the timer. The time text keeps whatever visibility the last tick left.
   */
  private void stopBlink() {
    if (blinkTask != null) {
      blinkTask.stop();
    }
  }

  /**
   * Null and empty values never match, so nothing counts as current while no track is loaded and
   * getCurrentFileUrl returns an empty result.
   */
  private boolean isCurrentFile(String value) {
    return value != null && value.length() > 0 && value.equals(getCurrentFileUrl());
  }

  /**
   * Without a cache service the status line is left untouched.
   */
  private void refreshCacheStatus(String url) {
    if (audioCacheService != null) {
      CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
      updateStatusText(cacheState);
    }
  }

  /**
   * Receives cache-service events. Every branch except LOADED ignores events whose URL is not the
   * displayed episode, so a download of another episode never changes this screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A cache finished loading from disk. Only the two files this screen selected trigger a menu
      // refresh.
      if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31242_cache.dat"))) {
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          hideDownloadProgress();
          Podcast31242_Episode.this.updateMenuItems();
          updateStatusText(CacheItem.CacheState.DOWNLOADED);
          if (url != null) {
            if (audioCacheService != null && playlist != null) {
              // ms stays -1 unless the playback service plays this track. Then only the status is
              // written, and any saved resume position is left untouched.
              int ms = -1;
              // If this track is playing, its live position is saved along with the new status.
              if (isCurrentTrackPlaying()) {
                ms = audioService.getPosition();
              }
              if (ms != -1) {
                audioCacheService.setProgressAndStatus(url, ms, CacheItem.CacheState.DOWNLOADED);
              } else {
                audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          setStatusMessage(context.getString(R.string.status_deleted));
          // Keep deleted message for a few seconds and set to appropriate status afterwards.
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                  }
                } else if (audioCacheService != null) {
                  updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                }
                Podcast31242_Episode.this.updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast31242_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          updateStatusText(CacheItem.CacheState.CANCELLED);
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
          if (status != null) {
            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
            updateStatusText(cacheState);
            Podcast31242_Episode.this.updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Receives playback-service events and maps them onto the seek bar, the buttons and the status
   * line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
        int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
        // A state change counts only if it comes from player type 2, this screen's playlist is on
        // the shown track, and the broadcast item equals the playlist's current item. Any other
        // state change falls to the else branch, which returns the screen to its idle look.
        if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
          // The STATE extra must be the exact name of a PlaybackState constant, or valueOf throws.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBarAndControls();
            startBlink();
            String url = getCurrentFileUrl();
            // A cache status such as DOWNLOADED or STREAMING takes precedence. A missing entry
            // (NONE) falls back to PLAYING.
            CacheItem.CacheState cacheState = getCacheStateOrDefault(url, CacheItem.CacheState.PLAYING);
            updateStatusText(cacheState);
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheItem.CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            String url = getCurrentFileUrl();
            CacheItem.CacheState cacheState = getCacheStateOrDefault(url, CacheItem.CacheState.STOPPED);
            updateStatusText(cacheState);
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              item = playlist.getItem(trackIndex);
              if (item != null && item.isDownloadable()) {
                if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
                  // Cached file available, no status message needed here
                } else {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
          // Playing may follow a track change, so the "go to current track" item is re-evaluated.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            Podcast31242_Episode.this.updateGoToCurrentItem();
          }
        } else {
          resetSeekBar();
          setPlayPauseVisibility(false);
          startBlink();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
        if (Podcast31242_Episode.this.isCurrentFile(url)) {
          int ms = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(ms);
            setCurrentTime(TimeFormatter.formatMillis(ms));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(url, ms);
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update here
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
        // When the service moves to another track of this same playlist, the screen follows it. If
        // the extra is missing, the value -1 differs from any loaded index, but loadTrack ignores
        // an index with no item.
        int currentTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
        if (currentTrackIndex != trackIndex && isPlaylistPlaying()) {
          loadTrack(currentTrackIndex);
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          updateStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Receives downloader events for the displayed episode: progress, cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          long currentBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
          // With a known total size, the status shows "x of y" and the progress bar is scaled.
          // With an unknown size (0), only the bytes received so far are shown.
          if (totalBytes > 0) {
            setStatusMessage(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            // Current and total bytes both go through toProgressUnits, so the bar's max and
            // progress share one scale. The bar hides itself once they are equal.
            int currentProgress = TimeFormatter.toProgressUnits(currentBytes);
            int totalProgress = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalProgress);
              downloadProgress.setProgress(currentProgress);
              downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusMessage(TimeFormatter.formatProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          updateStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          Podcast31242_Episode.this.updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          Podcast31242_Episode.this.updateMenuItems();
        }
      }
    }
  }

  /**
   * True when the playlist's own current index is the shown track, whether or not the service is
   * playing it.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * True whenever the service holds an equal playlist, including while it is paused or stopped.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Adds the check that the service's current track is this one. The service's playing state is
   * not examined.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Returns NONE while the cache service is unbound.
   */
  private CacheItem.CacheState getCacheStatus(String url) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(url);
    } else {
      return CacheItem.CacheState.NONE;
    }
  }

  /**
   * Returns false without a cache service, and true only in the DOWNLOADING state.
   */
  private boolean isDownloading(String url) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(url);
    return state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Returns false without a cache service. Every state except QUEUED, DOWNLOADING, DOWNLOADED and
   * PLAYING allows a new download, including NONE, CANCELLED and ERROR.
   */
  private boolean isDownloadable(String url) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(url);
    return state != CacheItem.CacheState.QUEUED
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.PLAYING;
  }

  /**
   * Unlike isDownloading, this also counts QUEUED, so a waiting download can be cancelled too.
   */
  private boolean isQueuedOrDownloading(String url) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(url);
    return state == CacheItem.CacheState.QUEUED
            || state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * The item shows when the service plays this playlist but the playlist's current track is not
   * the shown one. The menu is invalidated only when visibility actually flips.
   */
  private void updateGoToCurrentItem() {
    if (goToCurrentItem == null) return;
    boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
    boolean isVisible = goToCurrentItem.isVisible();
    if (isVisible != newVisible) {
      goToCurrentItem.setVisible(newVisible);
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Recomputes the three download-related items and invalidates the menu only on change. The
   * invalidation re-runs onPrepareOptionsMenu, whose rules, including downloadEnabled and queued
   * downloads, decide what is finally displayed.
   */
  private void updateMenuItems() {
    boolean update = false;
    if (audioCacheService != null && playlist != null) {
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      // The item must be marked downloadable and not already present in the cache.
      boolean downloadableItem = item != null && item.isDownloadable() && !audioCacheService.isAvailable(url);
      if (downloadItem != null) {
        boolean newVisible = downloadableItem && isDownloadable(url);
        boolean isVisible = downloadItem.isVisible();
        if (isVisible != newVisible) {
          update = true;
          downloadItem.setVisible(newVisible);
        }
      }
      if (cancelDownloadItem != null) {
        boolean newVisible = downloadableItem && isDownloading(url);
        boolean isVisible = cancelDownloadItem.isVisible();
        if (isVisible != newVisible) {
          update = true;
          cancelDownloadItem.setVisible(newVisible);
        }
      }
      if (deleteItem != null) {
        boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentFileUrl());
        boolean isVisible = deleteItem.isVisible();
        if (isVisible != newVisible) {
          update = true;
          deleteItem.setVisible(newVisible);
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        update = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        update = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        update = true;
      }
    }
    if (update) supportInvalidateOptionsMenu();
  }

  /**
   * Starting the service makes it outlive the binding. An unbound screen binds now, and
   * onServiceConnected then refreshes the controls. An already bound screen refreshes them
   * immediately.
   */
  private void startPlaybackService(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBarAndControls();
    }
  }

  /**
   * Skips an id already present, so building the context menu again never duplicates entries.
   */
  private static void addMenuItem(ContextMenu menu, int index, int textId) {
    if (menu.findItem(index) == null) { // Item not defined already
      menu.add(0, index, 0, textId);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31242_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Apart from the header, entries are added only when both the cache service and a playlist
   * exist. The first branch covers downloadable items not yet cached. The second branch covers
   * everything else, including already-cached files.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadableItem = item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentFileUrl());
      if (downloadableItem) {
        if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        String url = getCurrentFileUrl();
        boolean streamableItem = false;
        if (audioCacheService != null) {
          CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
          // Stream is offered only while nothing is streaming, downloading, downloaded, playing or
          // paused for this URL.
          streamableItem = cacheState != CacheItem.CacheState.STREAMING
                  && cacheState != CacheItem.CacheState.DOWNLOADING
                  && cacheState != CacheItem.CacheState.DOWNLOADED
                  && cacheState != CacheItem.CacheState.PLAYING
                  && cacheState != CacheItem.CacheState.PAUSED;
          if (streamableItem) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
          }
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else { // Not downloadable file
        // With no service, isCurrentTrackPlaying is false, so Play is always added here.
        if (audioService == null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        } // audioService != null
      } // (downloadableItem)
      // Rewind is offered only once the seek bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
      }
      // Delete appears for any URL the cache holds, independent of the branch above.
      if (audioCacheService.isAvailable(getCurrentFileUrl())) {
        addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    } // audioCacheService != null && playlist != null
  }

  /**
   * Maps the context-menu ids to playback, download and cache actions. Each handled case returns
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    PlayMode playMode;
    int id = item.getItemId();
    switch (id) {
      case MENU_STREAM:
        playMode = PlayMode.STREAM;
        startPlayback(playMode);
        getActivityTitleForAnalytics();
        return true;

      // Play uses the preferred mode, while Stream always forces streaming.
      case MENU_PLAY:
        playMode = playerMode;
        startPlayback(playMode);
        getActivityTitleForAnalytics();
        return true;

      // When the cache service is bound it is called directly. Otherwise the same request goes out
      // as a DOWNLOAD intent with autoplay off, which also starts the service.
      case MENU_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUrl(), false);
        } else {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      // A fresh id from IdGenerator is attached to a play intent for this track. That intent is
      // passed to the cache service so playback can begin once the download finishes.
      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);

          if (item1 != null) {
            int downloadId = IdGenerator.nextId();
            PendingIntent playDelegate = Podcast31242.createPlayIntent(this, playlist, trackIndex, item1.title, downloadId);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFileUrl(), false, true, playDelegate);
            } else {
              intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
              intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
              intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playDelegate);
              startService(intent);
            }
            getActivityTitleForAnalytics();
          }
        }
        return true;

      case MENU_CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;

      case MENU_PAUSE:
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;

      // Stop is sent whenever the service holds this playlist, even if it is on another track.
      case MENU_STOP:
        if (isPlaylistPlaying()) {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      // Seeks the service to 0 and clears the saved progress of the playlist's current item. The
      // shown seek bar is reset only if this track is the one the service plays.
      case MENU_REWIND:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem item1 = playlist.getCurrentItem();
            if (item1 != null) {
              audioCacheService.setProgress(item1.uri, 0);
            }
          }
          // Handle seekbar for rewinding
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case MENU_DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentFileUrl());
        } else {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Captures the download-related items for later visibility updates. The share item is either
   * pinned to the bar with an icon or removed, depending on shareEnabled.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    goToCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handles the options-menu items, mirroring the context-menu actions and adding preferences, "go
   * to current track" and share.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Intent intent;
    switch (id) {
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentFileUrl());
        } else {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;

      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUrl(), false);
        } else {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.stop:
        if (isPlaylistPlaying()) {
          intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem item1 = playlist.getCurrentItem();
            if (item1 != null) {
              audioCacheService.setProgress(item1.uri, 0);
            }
          }
          // Handle seekbar for rewinding when playing
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      // Jumps the screen to the playlist's current track. A toast explains when there is no
      // playlist or no current track.
      case R.id.goto_current_track:
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            loadTrack(currentIndex);
            return true;
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        return true;

      // Builds text such as "Title (artist, album, date) uri", including only the non-empty parts.
      // A date that fails to parse is dropped. For example, artist "Ann", album "Talks" and an
      // unparseable date give "Title (Ann, Talks) uri".
      case R.id.share:
        String textToShare = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            title = item1.title;
            String authorToShare = item1.artist;
            String albumToShare = item1.album;
            String dateToShare = item1.date;
            boolean hasAuthor = authorToShare != null && authorToShare.length() > 0;
            boolean hasAlbum = albumToShare != null && albumToShare.length() > 0;
            boolean hasDate = dateToShare != null && dateToShare.length() > 0;
            if (hasAuthor || hasAlbum || hasDate) {
              title += " (";
              if (hasAuthor) {
                title += authorToShare;
                title += hasAlbum ? ", " + albumToShare : "";
                if (hasDate) {
                  Date date = DateParser.parse(dateToShare);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                title += albumToShare;
                if (hasDate) {
                  Date date = DateParser.parse(dateToShare);
                  if (date != null) {
                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date date = DateParser.parse(dateToShare);
                if (date != null) {
                  title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            title += " ";
            title += item1.uri;
            textToShare = title;
          }
          // With a playlist but no item at trackIndex, the title becomes empty. With no playlist,
          // the activity title is used instead.
          title = textToShare;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Attaches the playlist, reloads the track, reads the play mode, binds both services and
   * registers the receivers. The receiver fields are null after each onStop, so every start
   * registers them again.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast31242_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) { // Update state
      int passedTrack = -1;
      // A track already held, such as one restored from saved state, wins over the launch intent's
      // TRACK_INDEX.
      if (trackIndex != -1) {
        passedTrack = trackIndex;
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          passedTrack = intent.getIntExtra("TRACK_INDEX", -1);
        }
      }
      if (passedTrack != -1) {
        loadTrack(passedTrack);
      }
    }
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // If not bound to playback service yet, bind now
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent createIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      createIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
      bindService(createIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is both started and bound, with BIND_IMPORTANT. When it is already bound,
    // only the cache selection and merge are repeated.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      startService(intent); // Start service to make sure it lives on in the background when activity is destroyed
      bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      if (cacheBound && audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.requestMerge("Podcast31242_cache.dat");
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter iFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter iFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        broadcastManager.registerReceiver(fileDownloaderReceiver, iFilter);
      }
    }
    if (audioCacheReceiver == null) {
      IntentFilter iFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
      iFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        broadcastManager.registerReceiver(audioCacheReceiver, iFilter);
      }
    }
    updateSeekBarAndControls();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the shown track so onCreate can put the same episode back after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save the current track index so we'll know which one to reopen
    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putInt("Track", trackIndex); // Restored in onCreate
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Tears down everything onStart set up, so the next onStart rebinds and re-registers cleanly.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving is requested before unbinding, while the cache service reference is still available
    // to pass along.
    AudioCacheService.requestSave(this, audioCacheService);

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(audioCacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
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
    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    statusText = null;
    seekBar = null;
  }

  /**
   * Sets "go to current track" from the same rule as updateGoToCurrentItem. The three download
   * items stay hidden unless downloads are enabled and both the cache service and a playlist
   * exist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        goToCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        goToCurrentItem.setVisible(false);
      }
    }
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadableItem = item != null && item.isDownloadable() && !audioCacheService.isAvailable(url);
      if (downloadItem != null) {
        downloadItem.setVisible(downloadableItem && isDownloadable(url));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadableItem && isQueuedOrDownloading(url));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentFileUrl()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles a relaunch of the running screen. The new intent replaces the old one so later
   * getIntent calls see its extras, the newest shared playlist is taken if one exists, and the
   * requested track is loaded.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist currentPlaylist = Podcast31242_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int passedTrack = intent.getIntExtra("TRACK_INDEX", -1);
      if (passedTrack != -1) {
        loadTrack(passedTrack);
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The screen is finished before the default back handling runs.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Loads the ad into the content ad area when the delayed load fires.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Inflates the player controls, wires the play/pause buttons and the controls container to both
   * click and context menus, and resolves the theme id.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast31242_activity_title);
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID, the inflated controls keep the id given in their own layout.
      viewStub.setInflatedId(View.NO_ID);
      View layout = viewStub.inflate();
      if (layout == null) {
        viewStub.setVisibility(View.GONE);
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
    if (playerControls == null) {
      playerControls = (View)findViewById(R.id.buttons);
    }
    if (playerControls != null) {
      registerForContextMenu(playerControls);
    }
    if (themeIndex == -1) {
      themeIndex = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31242");
    }
    // Restores the saved track index, so that onStart loads that track rather than the one in the
    // launch intent.
    if (savedInstanceState != null) { // State restoration
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent thisIntent = getIntent();
      if (thisIntent != null) {
        int passedTrack = thisIntent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast31242_PlaylistManager.getCurrentPlaylist(); // Set playlist for first definition
        loadTrack(passedTrack);
      }
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // A value of -1 makes applyColorTheme take the tint from the toolbar theme.
    applyColorTheme(-1);
  }

  /**
   * A swatch of -1 means none is available, so the backgrounds keep their default color. The
   * active color is still applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int activeColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (audioControlsLayout != null) {
        audioControlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout audioHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (audioHeaderLayout != null) {
        audioHeaderLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(activeColor);
  }

  /**
   * For -1, the color comes from the toolbar theme attribute. If that attribute does not resolve
   * (0), activeColor keeps its previous value. SRC_IN keeps each icon's shape and replaces its
   * color.
   */
  private void applyColorTheme(int newColor) {
    if (newColor == -1) {
      int accentAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (accentAttr != 0) {
        int accentColor = ThemeUtils.createThemedContext(this, accentAttr);
        newColor = ThemeUtils.resolveColor(accentColor);
        activeColor = newColor;
      }
    } else {
      activeColor = newColor;
    }
    ImageView playButtonImage = (ImageView) findViewById(R.id.play);
    if (playButtonImage != null) {
      playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
    if (pauseButtonImage != null) {
      pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null) {
      timeCurrentText.setTextColor(activeColor);
    }
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(activeColor);
    }
    TextView timeTotalText = (TextView) findViewById(R.id.time_total);
    if (timeTotalText != null) {
      timeTotalText.setTextColor(activeColor);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(activeColor);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(activeColor);
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. The receivers' URL
   * checks then match nothing.
   */
  private String getCurrentFileUrl() {
    String result = "";
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        result = item.uri;
      }
    }
    return result;
  }

  /**
   * An index with no item leaves the screen and trackIndex unchanged. Otherwise trackIndex is set
   * first, because every helper called below reads it.
   */
  private void loadTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A parseable date becomes a short relative span measured from now. A date that fails to
        // parse is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
          Date postDate = DateParser.parse(item.date);
          Date now = new Date();
          if (postDate != null) {
            date = DateUtils.getRelativeTimeSpanString(postDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = item.date;
          }
        }
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(title);
        }
	      TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The position is shown 1-based. For example, trackIndex 0 in a 12-item playlist gives
          // the arguments 1 and 12.
          String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (trackTextView != null) {
            trackTextView.setText(trackText);
	          trackTextView.setVisibility(View.VISIBLE);
          }
        } else {
	        if (trackTextView != null) {
	        	trackTextView.setVisibility(View.GONE);
	        }
        }
	      TextView dateTextView = (TextView)findViewById(R.id.date_text);
	      if (date != null && date.length() > 0) {
	        if (dateTextView != null) {
	          dateTextView.setText(date);
		        dateTextView.setVisibility(View.VISIBLE);
	        }
	      } else {
		      if (dateTextView != null) {
			      dateTextView.setVisibility(View.GONE);
		      }
	      }
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
          descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
        }
	      String contributors = "";
	      TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
	      View artistSeparatorView = (View) findViewById(R.id.artist_line);
	      TextView artistTextView = (TextView) findViewById(R.id.artist_text);
	      if (contributors.length() > 0) {
		      if (artistHeadingTextView != null) {
			      artistHeadingTextView.setVisibility(View.VISIBLE);
		      }
		      if (artistSeparatorView != null) {
			      artistSeparatorView.setVisibility(View.VISIBLE);
		      }
		      if (artistTextView != null) {
			      artistTextView.setText(contributors);
			      artistTextView.setVisibility(View.VISIBLE);
		      }
	      } else {
		      if (artistHeadingTextView != null) {
			      artistHeadingTextView.setVisibility(View.GONE);
		      }
		      if (artistSeparatorView != null) {
			      artistSeparatorView.setVisibility(View.GONE);
		      }
		      if (artistTextView != null) {
			      artistTextView.setVisibility(View.GONE);
		      }
	      }
        refreshCacheStatus(item.uri);
        // A progress bar left over from another episode is hidden unless this URL is actually
        // downloading.
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreSeekPosition(item.uri);
        // Duration is stored in seconds, while the seek bar works in milliseconds. For example, 95
        // seconds gives a max of 95000.
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        updateGoToCurrentItem();
        updateMenuItems();
        // Brings the buttons and status in line with the service right after the new track is
        // shown.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeIndex)).append(")");
      }
    }
  }

  /**
   * Applies the same state-to-UI mapping as the STATE_CHANGED receiver, but reads the state
   * directly from the bound service. Without a bound service it does nothing.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      setPlayPauseVisibility(audioService.isPlaying());
      AudioService.PlaybackState playbackState = audioService.getState();
      String url;
      CacheItem.CacheState cacheState;
      if (playbackState == AudioService.PlaybackState.Playing) {
        updateSeekBarAndControls();
        startBlink();
        url = getCurrentFileUrl();
        cacheState = getCacheStateOrDefault(url, CacheItem.CacheState.PLAYING);
        updateStatusText(cacheState);
      } else if (playbackState == AudioService.PlaybackState.Paused) {
        stopBlink();
        cacheState = CacheItem.CacheState.PAUSED;
        updateStatusText(cacheState);
      } else if (playbackState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();
        url = getCurrentFileUrl();
        cacheState = getCacheStateOrDefault(url, CacheItem.CacheState.STOPPED);
        updateStatusText(cacheState);
      } else if (playbackState == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isDownloadable()) {
            if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
              // Cached file available, no status message needed here
            } else {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * A stored cache state wins, and NONE or an unbound cache gives the default. For example, no
   * entry while playing shows PLAYING, while a DOWNLOADED entry shows DOWNLOADED.
   */
  private CacheItem.CacheState getCacheStateOrDefault(String url, CacheItem.CacheState defaultState) {
    CacheItem.CacheState result = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      result = audioCacheService.getStatus(url);
    }
    return result != CacheItem.CacheState.NONE ? result : defaultState;
  }

  private void updateStatusText(CacheItem.CacheState cacheState) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY clear the status line instead of showing a label.
      if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(cacheState.getLabel(this));
      }
    }
  }

  private void setStatusMessage(String msg) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(msg);
    }
  }

  /**
   * The seek bar is looked up on first use and then cached.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Always looks the seek bar up again, then shows either the live position or the saved position.
   * It also installs the listener that turns user drags into seeks or saved positions.
   */
  private void updateSeekBarAndControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
      // When the service is prepared on this track, the live duration and position are used.
      // Polling through progressUpdater starts only while it is playing.
      if (audioService.isPrepared() && currentTrack) {
        seekBar.setMax(audioService.getDuration());
        int ms = audioService.getPosition();
        if (ms > 0) {
          seekBar.setProgress(ms);
          setCurrentTime(TimeFormatter.formatMillis(ms));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int durationMsec = audioService.getDuration();
        setTotalTime(durationMsec > 0 ? TimeFormatter.formatMillis(durationMsec) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else { // Not playing this track
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioCacheService != null && item != null) {
          int ms = audioCacheService.getProgress(item.uri);
          if (ms > 0) {
            seekBar.setProgress(ms);
            setCurrentTime(TimeFormatter.formatMillis(ms));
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
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
          // A drag seeks the service only when it is on this track. In every case the position is
          // saved, so startPlayback's getSeekPosition can start from it later.
          if (fromUser && audioService != null) { // Handle user seek
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            if (currentTrack) {
              audioService.seekTo(i);
            }
            setCurrentTime(TimeFormatter.formatMillis(i));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFileUrl(), i);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // Ignored
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Ignored
        }
      });
      // The pause button shows only while this exact track is playing.
      setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Requires a valid trackIndex and hands the playlist to the service first. Local files play
   * directly. Remote, downloadable, non-live items play from the cache if present, stream in
   * STREAM mode, or otherwise download first with autoplay.
   */
  private void startPlayback(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (!item.isLocalFile()) {
          if (!item.isLiveStream() && item.isDownloadable()) {
            if (audioCacheService != null) {
              if (audioCacheService.isAvailable(item.uri)) {
                // Play the cached file
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                // The seek bar position is both sent as SEEK_TO and stored in the cache, so the
                // two agree.
                int seekPosition = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);
                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startPlaybackService(intent);
                return;
              }
              if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);
                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startPlaybackService(intent);
                return;
              }
              // If a download is already queued or running, this call does nothing further.
              if (isDownloadable(item.uri)) {
                // Download first, playback is started from the cache
                String url = item.uri;
                if (url != null && url.length() > 0) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // The second argument is autoplay, matching the AUTOPLAY extra used for the
                    // intent fallback. A false result means the download could not begin, and the
                    // user is told so.
                    if (!audioCacheService.download(url, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                  }
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
                return;
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekPosition);
          }
          updateStatusText(CacheItem.CacheState.PLAYING);
          startPlaybackService(intent);
        }
      }
    }
  }

  /**
   * Returns 0 when there is no seek bar, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void setCurrentTime(String str) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(str);
    }
  }

  private void setTotalTime(String str) {
    if (timeTotalText == null) {
      timeTotalText = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(str);
    }
  }

  /**
   * A true argument shows the pause button and sends taps on the controls container to pause. A
   * false argument shows play and sends taps to play.
   */
  private void setPlayPauseVisibility(boolean paused) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (playerControls == null) {
      playerControls = (View) findViewById(R.id.buttons);
    }
    if (playerControls != null) {
      playerControls.setOnClickListener(paused ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Polls once a second. It reschedules itself only while the service is playing, so it stops
   * after a pause or stop, and positions of 0 or less show "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

        if (currentTrack) {
          int ms = audioService.getPosition();
          if (ms > 0) {
            seekBar.setProgress(ms);
            setCurrentTime(TimeFormatter.formatMillis(ms));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        // Keep updating every second while playing
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Looks the progress bar up if needed and hides it. It is safe to call when no download is
   * running.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a positive saved position is applied. A missing or zero position leaves the seek bar as
   * it was.
   */
  private void restoreSeekPosition(String url) {
    if (audioCacheService != null) {
      int ms = audioCacheService.getProgress(url);
      if (ms > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(ms);
          setCurrentTime(TimeFormatter.formatMillis(ms));
        }
      }
    }
  }

}
