/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching. onStart binds to a player service and a cache service and registers three local
 * broadcast receivers; onStop undoes all of it. While bound, the status text, seek bar, download
 * progress bar and menus follow what those services and the file downloader report. A track is
 * chosen through showTrack, which sets trackIndex and redraws every view; most other methods reach
 * the shown item's uri through getCurrentFile. Play requests go through startPlayback, which
 * chooses local playback, cached playback, streaming or a download from the item and its cache
 * state. Service references stay null until binding completes, so most paths check them first, and
 * several actions send an intent to the service instead.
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

public class Podcast31240_Episode extends AndromoActivity {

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
   * Static, so every instance of this activity shares one checker; isParentReachable is its only
   * user.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  private LocalBroadcastManager broadcastManager;
  private int toolbarColor;
  /**
   * -1 means the podcast id is not resolved yet; onCreate then looks it up by class name through
   * ResourceLookup.
   */
  int podcastId = -1;
  /**
   * -1 means no track is shown. showTrack sets it only when the playlist has an item at the
   * requested index. onSaveInstanceState saves it under "Track" and onCreate reads it back.
   */
  private int trackIndex = -1;
  private Playlist playlist;
  /**
   * Static, so its value is shared across instances. It defaults to false and gates the download
   * entries in the context menu and in onPrepareOptionsMenu.
   */
  private static boolean downloadEnabled;
  private boolean shareEnabled = false;
  /**
   * Play mode used by the play button and the MENU_PLAY entry. It starts as STREAM and is replaced
   * by the saved preference on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
   * every method that updates them checks for null first.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Created during field initialisation, which for an activity runs on the main thread, so delayed
   * runnables posted here may touch views.
   */
  private final Handler handler = new Handler();
  private int tintColor = 0xdfffffff;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private TextView statusText;
  private SeekBar seekBar;
  /**
   * Looks the seek bar up lazily. onStop clears the field, so the next call fetches it again from
   * the restarted view tree.
   */
  private SeekBar getSeekBar() { if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); } return seekBar; }
  /**
   * Prefers the cache's own state for the file and uses the fallback only when the cache reports
   * NONE or is unbound. For example, a track that is DOWNLOADED keeps that label while it plays,
   * and an uncached one shows the fallback PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
    CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    return status != CacheItem.CacheState.NONE ? status : fallback;
  }
  private ProgressBar downloadProgress;
  private TextView timeCurrent;
  private TextView timeTotal;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private AudioService audioService;
  /**
   * playerConnected becomes true only after onServiceConnected receives a non-null service.
   * playerBindRequested stops a second bindService while a bind is still pending. onStop resets
   * both.
   */
  private boolean playerConnected;
  private boolean playerBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * Same connected and pending pair as the player flags, used for the cache service binding.
   */
  private boolean cacheConnected;
  private boolean cacheBindRequested;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Phase of the paused blink; the blinker runnable flips it on every tick.
   */
  private boolean blinkVisible;

  /**
   * A color of -1 means "take it from the theme": the toolbar_theme attribute is resolved and its
   * color becomes the tint. If that attribute is 0, the previous tintColor is kept. The tint is
   * then pushed to the play and pause images (SRC_IN keeps each icon's shape and replaces its
   * color) and to the five text views.
   */
  private void applyTint(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        tintColor = color;
      }
    } else {
      tintColor = color;
    }
    ImageView playButtonImage = (ImageView) findViewById(R.id.play);
    if (playButtonImage != null) playButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
    if (pauseButtonImage != null) pauseButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) timeView.setTextColor(tintColor);
    TextView statusLabel = (TextView) findViewById(R.id.status_text);
    if (statusLabel != null) statusLabel.setTextColor(tintColor);
    TextView durationView = (TextView) findViewById(R.id.time_total);
    if (durationView != null) durationView.setTextColor(tintColor);
    TextView titleView = (TextView) findViewById(R.id.track_text);
    if (titleView != null) titleView.setTextColor(tintColor);
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (dateView != null) dateView.setTextColor(tintColor);
  }

  /**
   * startService comes first so the player keeps running after this activity unbinds. A bind is
   * issued only when the player is not connected yet. When it is already connected,
   * onServiceConnected will not fire again, so the seek bar is refreshed directly.
   */
  private void startPlayerService(Intent serviceIntent) {
    startService(serviceIntent);
    if (!playerConnected) {
      playerBindRequested = true;
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * The context menu builder can reach the same entry from more than one branch; checking the id
   * first keeps each entry single.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }
  }

  /**
   * STOPPED and READY clear the label so an idle track shows no status. Every other state shows
   * its own localized label.
   */
  private void setStatusText(CacheItem.CacheState status) {
    if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
    if (statusText != null) {
      if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * The bar is visible only while current < max. For example, 40 of 100 shows it and 100 of 100
   * hides it; 0 of 0 also hides it.
   */
  private void setDownloadProgress(int current, int max) {
    if (downloadProgress == null) { downloadProgress = (ProgressBar) findViewById(R.id.download_progress); }
    if (downloadProgress != null) {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(current);
      downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * When the player reports a position, it is stored with the status. A position of -1, or no
   * player on this track, changes the status only.
   */
  private void setCachedStatus(String file, CacheItem.CacheState status) {
    // Needs a file, a bound cache and a playlist. The position counts only when the player holds
    // this playlist at this track index, as tested by isCurrentTrackPlaying.
    if (file != null && audioCacheService != null && playlist != null) {
      int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
      if (position != -1) {
        audioCacheService.setProgressAndStatus(file, position, status);
      } else {
        audioCacheService.setStatus(file, status);
      }
    }
  }

  /**
   * Applies a state pushed by the player's STATE_CHANGED broadcast. syncPlaybackState does the
   * same work by querying the service instead. Play and pause visibility is set first so the
   * buttons switch even for states that have no branch below.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState newState) {
    setPlayPauseVisibility(newState == AudioService.PlaybackState.Playing);
    if (newState == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      stopBlink();
      // While playing, a cache state such as DOWNLOADED or STREAMING takes priority over the plain
      // PLAYING label.
      setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
    } else if (newState == AudioService.PlaybackState.Paused) {
      // Paused makes the current time label blink as a visual cue. The other states stop the
      // blink.
      startBlink();
      setStatusText(CacheItem.CacheState.PAUSED);
    } else if (newState == AudioService.PlaybackState.Stopped) {
      // Stopped puts the seek bar and the time label back to zero.
      resetProgress();
      stopBlink();
      setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
    } else if (newState == AudioService.PlaybackState.Preparing) {
      stopBlink();
      // The buffering message is shown only when the item has to come over the network: it is
      // downloadable and the cache is unbound or does not hold it. Local or cached items keep
      // their previous text.
      if (playlist != null) {
        AudioItem preparingItem = playlist.getItem(trackIndex);
        if (preparingItem != null && preparingItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(preparingItem.uri))) {
          setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Chooses how to play the shown track. A local file plays directly. A non-live downloadable item
   * plays from the cache when cached, streams when not cached and the mode is STREAM, and
   * otherwise starts a download if canDownload allows it. An item that is a live stream, or that
   * is neither local nor downloadable, matches no branch and nothing starts.
   */
  private void startPlayback(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // The player gets this playlist and player type 2 before the PLAY intent arrives. The
        // broadcast receiver and playerConnection both check for type 2 to recognise this screen's
        // playback.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null) {
        if (currentItem.isLocalFile()) {
          Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
          // The start position comes from the seek bar, so playback resumes where the bar sits. A
          // bar at 90000 sends SEEK_TO 90000 and stores 90000 as the cached progress of the uri.
          int pos = getSeekPosition();
          playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
          if (audioCacheService != null) {
            audioCacheService.setProgress(currentItem.uri, pos);
          }
          setStatusText(CacheItem.CacheState.PLAYING);
          startPlayerService(playIntent);
        } else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
          if (audioCacheService != null) {
            if (audioCacheService.isAvailable(currentItem.uri)) {
              Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
              int pos = getSeekPosition();
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
              audioCacheService.setProgress(currentItem.uri, pos);
              // The label says STREAMING only if the player already streams this same file;
              // otherwise a cached play is labelled PLAYING.
              setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
              startPlayerService(playIntent);
            } else if (playMode == PlayMode.STREAM) {
              Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
              int pos = getSeekPosition();
              playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", pos);
              audioCacheService.setProgress(currentItem.uri, pos);
              // This is the mirror of the cached case: the label says PLAYING only if the player
              // is already playing this file locally, and STREAMING otherwise.
              setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
              startPlayerService(playIntent);
            } else if (canDownload(currentItem.uri)) {
              String uri = currentItem.uri;
              if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                  // The bar position is saved before the download starts so that restoreProgress
                  // can resume from it later. A false result from download() is reported as a
                  // toast.
                  audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                  if (!audioCacheService.download(uri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
   * Shows exactly one of the two buttons. It also rewires the surrounding container's click
   * listener so a tap anywhere in the control area does the opposite of the current state: pause
   * while playing, play otherwise.
   */
  private void setPlayPauseVisibility(boolean showPauseButton) {
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
    if (buttonsView != null) { buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener); }
    if (playButton != null) playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
    if (pauseButton != null) pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns false while the cache is unbound. Otherwise it is true for any state except QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING; NONE, CANCELLED and ERROR all allow a new download.
   */
  private boolean canDownload(String file) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(file);
    return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
  }

  /**
   * Makes the given index the shown track and redraws every episode view from its AudioItem. An
   * index with no item in the playlist leaves trackIndex and the screen unchanged.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
          // A date that parses is shown as a phrase relative to now with minute resolution and
          // abbreviated units. A date that does not parse is shown as its raw text, and an empty
          // date hides the date row.
          Date dt = DateParser.parse(item.date);
          Date now = new Date();
          if (dt != null) {
            date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = item.date;
          }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) titleView.setText(title);
        TextView trackIndexView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          // Shows a one-based position: index 0 in a playlist of 12 fills the x_of_y string with 1
          // and 12.
          String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
          if (trackIndexView != null) {
            trackIndexView.setText(text);
            trackIndexView.setVisibility(View.VISIBLE);
          }
        } else if (trackIndexView != null) {
          trackIndexView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (dateView != null) {
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
          }
        } else if (dateView != null) {
          dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description string, so the view never keeps text from
        // the previous track.
        if (descriptionView != null) descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
        View artistSeparator = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0) {
          if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
          if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistLabel != null) artistLabel.setVisibility(View.GONE);
          if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
          if (artistView != null) artistView.setVisibility(View.GONE);
        }

        // The status text is set from the cache first. The progress bar is then hidden unless this
        // track is downloading, so a bar left over from another track disappears.
        updateCacheStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        // Restores the saved position before the duration is applied. The duration is in seconds
        // while the bar works in milliseconds, so 1800 seconds gives a max of 1,800,000.
        restoreProgress(item.uri);
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }

        // With the track changed, the goto and download menu entries and the play and pause state
        // are recomputed for it.
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
      }
    }
  }

  /**
   * True when the player holds this playlist, whatever track it is on.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(file);
    return status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Compares the playlist's own current index with the shown track; the player's state is not
   * consulted.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Used for the cancel entries, since both a queued and a running download can be cancelled.
   */
  private boolean isQueuedOrDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(file);
    return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * True when the player holds this playlist and its current track index is the shown one. It does
   * not check whether audio is actually playing.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Null or empty never matches. This keeps a broadcast without a file from matching a screen with
   * no track, whose getCurrentFile returns "".
   */
  private boolean isCurrentFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentFile());
  }

  private CacheItem.CacheState getCacheState(String file) {
    return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
  }

  /**
   * Runs the same test as isCurrentTrackPlaying. It marks the file PAUSED in the cache before the
   * PAUSE intent goes to the player, so the label holds even before the player's state broadcast
   * arrives.
   */
  private void pausePlayback() {
    boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    if (isPlaying) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }
      Intent pauseIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Falls back to 0 when the bar is missing, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void setStatusMessage(String message) {
    if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex; callers compare against it or
   * pass it to the cache.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  private void updateCacheStatus(String file) {
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(file);
      setStatusText(status);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) { downloadProgress = (ProgressBar) findViewById(R.id.download_progress); }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a positive saved position is applied. A position of 0 or less leaves the bar and the
   * label as they are.
   */
  private void restoreProgress(String file) {
    if (audioCacheService != null) {
      int position = audioCacheService.getProgress(file);
      if (position > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        }
      }
    }
  }

  /**
   * The "go to current track" entry shows while the player holds this playlist but the playlist's
   * current track differs from the one shown. The menu is invalidated only when the visibility
   * actually flips.
   */
  private void updateGotoItem() {
    if (gotoCurrentItem != null) {
      boolean oldVisible = gotoCurrentItem.isVisible();
      boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
      if (oldVisible != newVisible) {
        gotoCurrentItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String time) {
    if (timeTotal == null) { timeTotal = (TextView) findViewById(R.id.time_total); }
    if (timeTotal != null) {
      timeTotal.setText(time);
    }
  }

  /**
   * Works out the wanted visibility of the download, cancel and delete entries and rebuilds the
   * menu only if at least one changed. Download needs a downloadable, uncached item that
   * canDownload allows; cancel needs a running download; delete needs a cached downloadable item.
   * When the cache or playlist is missing, all three are hidden.
   */
  private void updateMenuItems() {
    boolean invalidate = false;
    if (audioCacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean canShowDownload = item != null && item.isDownloadable() && !audioCacheService.isAvailable(file);

      if (downloadItem != null) {
        boolean oldVisibility = downloadItem.isVisible();
        boolean newVisibility = canShowDownload && canDownload(file);
        if (oldVisibility != newVisibility) {
          downloadItem.setVisible(newVisibility);
          invalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean oldVisibility = cancelDownloadItem.isVisible();
        boolean newVisibility = canShowDownload && isDownloading(file);
        if (oldVisibility != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          invalidate = true;
        }
      }

      if (deleteItem != null) {
        boolean oldVisibility = deleteItem.isVisible();
        boolean newVisibility = item != null && item.isDownloadable() && audioCacheService.isAvailable(file);
        if (oldVisibility != newVisibility) {
          deleteItem.setVisible(newVisibility);
          invalidate = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidate = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
    }

    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  private void setCurrentTime(String time) {
    if (timeCurrent == null) { timeCurrent = (TextView) findViewById(R.id.time_current); }
    if (timeCurrent != null) {
      timeCurrent.setText(time);
    }
  }

  /**
   * Pulls the player's current state and applies the same per-state updates as
   * onPlaybackStateChanged. showTrack uses it so that switching tracks shows the right buttons and
   * status at once.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      setPlayPauseVisibility(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlink();
        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        startBlink();
        setStatusText(CacheItem.CacheState.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlink();
        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (playlist != null) {
          AudioItem preparingItem = playlist.getItem(trackIndex);
          if (preparingItem != null && preparingItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(preparingItem.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Unlike updateSeekBar, this keeps an existing seekBar reference and looks the view up only when
   * the field is null.
   */
  private void resetProgress() {
    if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Always looks the bar up again. If the player is prepared on this track, the bar takes the
   * player's duration and position, and progressUpdater is scheduled one second ahead while
   * playing. Otherwise it shows the cache's saved position for the item, or 0. The change listener
   * is installed again on every call.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
      if (audioService.isPrepared() && isPlayingCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        // A position of 0 or less shows as 0 and "0:00", so a value below zero never reaches the
        // label.
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int total = audioService.getDuration();
        setTotalTime(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem currentItem = null;
        if (playlist != null) {
          currentItem = playlist.getItem(trackIndex);
        }
        if (audioCacheService != null && currentItem != null) {
          int position = audioCacheService.getProgress(currentItem.uri);
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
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
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only touches by the user count. The setProgress calls made by this activity and by
          // progressUpdater also trigger this callback, and would otherwise seek the player back
          // to where it already is.
          if (fromUser && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            // The player seeks only when it has this track loaded. In every case the position is
            // stored in the cache, so the next play starts there through getSeekPosition.
            if (isPlayingCurrentTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatMillis(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFile(), progress);
            }
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
      });
      // The pause button shows only when audio is playing and it is this screen's track.
      setPlayPauseVisibility(audioService.isPlaying() && isPlayingCurrentTrack);
    }
  }

  // Toggles the current time label to make it blink while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // timeCurrent is filled lazily by setCurrentTime, so a tick before any time is shown does
      // nothing.
      if (timeCurrent != null) {
        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void startBlink() { if (blinker != null) blinker.start(); }

  private void stopBlink() {
    if (blinker != null && timeCurrent != null) {
      blinker.stop();
      // Forces the label visible, so a blink stopped during its hidden phase does not leave the
      // time invisible.
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31240_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The reachability check is delegated to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // finish() runs before the default back handling.
    finish();
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Most cases return true directly. STREAM, PLAY and DOWNLOAD_AND_PLAY with a valid item break
    // out of the switch and reach the final return true below.
    final int id = item.getItemId();
    switch (id) {
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A new id is drawn for every request and passed to createDownloadIntent together with
            // the playlist and track, producing the PendingIntent that the cache fires to start
            // playback once the download is done.
            int requestId = IdGenerator.nextId();
            PendingIntent autoPlayIntent = Podcast31240.createDownloadIntent(this, playlist, trackIndex, audioItem.title, requestId);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
            } else {
              // While the cache is unbound, the same request goes to it as a DOWNLOAD intent with
              // the uri, the autoplay flag and the PendingIntent as extras.
              Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
              downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }
            break;
          }
        }
        return true;
      }
      case MENU_DOWNLOAD: {
        if (audioCacheService != null) {
          // A plain download, without autoplay. The unbound fallback sends AUTOPLAY false.
          audioCacheService.download(getCurrentFile(), false);
        } else {
          Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
          downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      case MENU_STREAM: {
        startPlayback(PlayMode.STREAM);
        break;
      }
      case MENU_PLAY: {
        startPlayback(playMode);
        break;
      }
      case MENU_PAUSE: {
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;
      }
      case MENU_STOP: {
        if (isPlaylistPlaying()) {
          Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      }
      case MENU_REWIND: {
        if (isPlaylistPlaying()) {
          // Rewind seeks the player to 0 and clears the saved progress of the playlist's current
          // item. The visible bar is reset only if that item is the shown track.
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null) {
              audioCacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case MENU_DELETE: {
        if (audioCacheService != null) {
          // With the cache unbound, the delete goes to it as a DELETE intent carrying the uri.
          audioCacheService.deleteCache(getCurrentFile());
        } else {
          final Intent deleteCacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteCacheIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
          startService(deleteCacheIntent);
        }
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class's onCreate is expected to call setContentView, so the views looked up below
    // come from audio_episode_main.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast31240_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Fills the music_controls stub with the episode control layout. NO_ID lets the inflated
      // view keep the id from its own layout.
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play button, the pause button and their container are registered for context menus, so a
    // long press opens onCreateContextMenu.
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    if (podcastId == -1) {
      podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31240");
    }
    // On a new instance the playlist field is still null here, so the restored trackIndex is shown
    // later by onStart, which finds it not equal to -1.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast31240_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Makes the hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    applyTint(-1);
  }

  /**
   * Rebuilt on each long press. When the item is downloadable and not cached, download, cancel and
   * stream entries are offered; otherwise play, pause and stop follow the player state. Rewind and
   * delete are added last when they apply.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentFile())) {
          if (downloadEnabled && canDownload(getCurrentFile())) {
            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentFile())) {
            addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
          }
          String file = getCurrentFile();
          boolean canStream = false;
          if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            // Streaming is offered only when nothing is already flowing or stored for the file, so
            // it is left out in the STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED states.
            canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                && status != CacheItem.CacheState.PAUSED;
          }
          if (canStream) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
          }

          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }

        } else {
          if (audioService == null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
          } else {
            // A cached or non-downloadable item offers play unless this exact track is playing, in
            // which case it offers pause; stop appears while the track is playing or paused.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
              addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
          }
        }
        // The seek bar field may still be null here, in which case rewind is not offered; it is
        // also left out when the bar is already at 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isAvailable(getCurrentFile())) {
          addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  /**
   * Inflates the episode menu and keeps references to the items that later methods toggle. Share
   * is forced into the toolbar with its icon when sharing is enabled and removed from the menu
   * otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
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

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reuses this activity for a new request: the newest playlist from the manager replaces the
   * current one, and the track at TRACK_INDEX is shown when the intent has one.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist = Podcast31240_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newIndex != -1) {
        showTrack(newIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      }
      case R.id.stop: {
        if (isPlaylistPlaying()) {
          Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      }
      case R.id.rewind: {
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null) {
              audioCacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentFile());
        } else {
          Intent deleteCacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteCacheIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
          startService(deleteCacheIntent);
        }
        return true;
      }
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
          downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      case R.id.goto_current_track: {
        // The error toast defaults to "no playlist"; it switches to "no current track" when the
        // playlist exists but its current index is -1.
        int messageId = R.string.error_no_playlist;
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
            return true;
          }
          messageId = R.string.no_current_track;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.share: {
        // Builds the shared text as the title, then the parenthesised details, then the uri. For
        // example, title "Ep 5" with a non-empty artist "X", an empty album and an unparseable
        // date gives "Ep 5 (X) uri"; if only the date is present and it fails to parse, the result
        // is "Ep 5 () uri".
        String itemText = "";
        String extra = getTitle().toString();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            String title = item.title;
            // The variable named author holds item.artist and the one named artist holds
            // item.album; the formatting below uses them in that order.
            String author = item.artist;
            String artist = item.album;
            String dateText = item.date;
            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDateText = dateText != null && dateText.length() > 0;
            if (hasAuthor || hasArtist || hasDateText) {
              title += " (";
              if (hasAuthor) {
                title += author;
                if (hasArtist) {
                  title += ", " + artist;
                }
                if (hasDateText) {
                  Date dt = DateParser.parse(dateText);
                  if (dt != null) {
                    title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasArtist) {
                title += artist;
                if (hasDateText) {
                  Date dt = DateParser.parse(dateText);
                  if (dt != null) {
                    title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDateText) {
                Date dt = DateParser.parse(dateText);
                if (dt != null) {
                  title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            itemText = title + " " + item.uri;
          }
          // When a playlist exists but has no item at trackIndex, extra becomes "" rather than the
          // activity title.
          extra = itemText;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The text is sent as a plain-text SEND intent, wrapped in the listening_to string.
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, extra));
        startActivity(intent);
        return true;
      }
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The goto entry shows when the player holds this playlist, the playlist has a current index,
    // and that index is not the shown track.
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        boolean isOtherTrack = isCurrentPlaylist && index != -1 && index != trackIndex;
        gotoCurrentItem.setVisible(isOtherTrack);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }
    // Recomputes the download entries each time the menu is prepared. Here cancel also shows for
    // queued downloads, and every entry is hidden when downloads are disabled or the cache or
    // playlist is missing.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String file = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean canShowDownload = item != null && item.isDownloadable() && !audioCacheService.isAvailable(file);
      if (downloadItem != null) {
        boolean showDownload = canShowDownload && canDownload(file);
        downloadItem.setVisible(showDownload);
      }
      if (cancelDownloadItem != null) {
        boolean showCancelDownload = canShowDownload && isQueuedOrDownloading(file);
        cancelDownloadItem.setVisible(showCancelDownload);
      }
      if (deleteItem != null) {
        boolean showDelete = item != null && item.isDownloadable() && audioCacheService.isAvailable(file);
        deleteItem.setVisible(showDelete);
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Stored under "Track", which is the key onCreate reads back.
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Takes the shared current playlist when none is held. The track comes from trackIndex when it
    // is set, and otherwise from the launching intent's TRACK_INDEX.
    if (playlist == null) {
      playlist = Podcast31240_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      int trackIndex;
      if (this.trackIndex != -1) {
        trackIndex = this.trackIndex;
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }
    // Reread on each start so a change made on the preferences screen applies on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binding is asynchronous, so audioService stays null until playerConnection runs. The pending
    // flag stops a repeated onStart from binding twice.
    if (!playerConnected && !playerBindRequested) {
      playerBindRequested = true;
      Intent playerStartIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      playerStartIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
      bindService(playerStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheConnected && !cacheBindRequested) {
      cacheBindRequested = true;
      final Intent cacheStartIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it stays alive after this activity
      // unbinds.
      startService(cacheStartIntent);
      bindService(cacheStartIntent, cacheConnection, 0x41);
    } else {
      // When the cache is still connected, the same selectCache and requestMerge calls as in
      // cacheConnection are issued again.
      if (cacheConnected && audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.requestMerge("Podcast31240_cache.dat");
      }
    }
    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and clears the field, so each start and stop pair registers it exactly once.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
      audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
      audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
      audioFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    // On a first start the services are not bound yet, so this only fetches the bar. The
    // connection callbacks call it again once the player connects.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache is asked to save before the binding to it is dropped below.
    AudioCacheService.requestSave(this, audioCacheService);
    // Unbinding clears both flags and the reference, so the next onStart binds again from scratch.
    if (playerConnected) {
      unbindService(playerConnection);
      playerConnected = false;
      playerBindRequested = false;
      audioService = null;
    }
    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // The cached view references are cleared so the next lookup fetches them again.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleTextColor) {
    // A color of -1 leaves the backgrounds unchanged. applyTint still receives the title text
    // color, where -1 falls back to the toolbar theme.
    if (color != -1) {
      this.toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) { controls.setBackgroundColor(this.toolbarColor); }
      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) { header.setBackgroundColor(this.toolbarColor); }
    }
    applyTint(titleTextColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Refreshes the bar about once a second for the shown track. It reschedules itself only while
   * the player is playing, so pausing or stopping ends the loop until updateSeekBar posts it
   * again.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
        if (isPlayingCurrentTrack) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private final ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      // The service instance is taken from the reference held by its binder; the connection counts
      // as made only when that reference is non-null.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService != null) {
        playerConnected = true;
        updateSeekBar();
        // With a playlist in hand, the player's playlist is adopted when it is the same one. If it
        // differs and is not preparing, playing or paused, this screen's playlist is installed
        // instead; an empty or missing playlist on the player is always replaced.
        if (playlist != null) {
          Playlist newPlaylist = audioService.getPlaylist();
          if (newPlaylist != null && newPlaylist.size() != 0) {
            if (playlist.isSamePlaylist(newPlaylist)) {
              playlist = newPlaylist;
            } else {
              if (newPlaylist.state != AudioService.PlaybackState.Preparing && newPlaylist.state != AudioService.PlaybackState.Playing && newPlaylist.state != AudioService.PlaybackState.Paused) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
          // If the shown track is the playlist's current one, the player is paused, and its item
          // matches, the time label starts blinking at once.
          boolean isCurrentTrack = audioService != null && playlist.getCurrentIndex() == trackIndex;
          if (isCurrentTrack) {
            AudioService.PlaybackState state = audioService.state;
            if (state == AudioService.PlaybackState.Paused) {
              AudioItem currentItem = playlist.getCurrentItem();
              if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                startBlink();
              }
            }
          }
        } else {
          // Without a playlist of its own, this screen adopts the player's playlist only for
          // player type 2 when the stored class name equals, or contains the stored fragment of,
          // this class's name, and then shows that playlist's current track.
          Playlist newPlaylist = audioService.getPlaylist();
          if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
            String className = getClass().getName();
            if (className.equals(newPlaylist.activityClassName) || className.contains(newPlaylist.classNameFragment)) {
              playlist = newPlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      playerConnected = false;
      audioService = null;
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Selects the shared cache file and asks for this podcast's cache file to be merged into it
      // before any status is read.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheConnected = true;
      if (audioCacheService != null) {
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.requestMerge("Podcast31240_cache.dat");
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            updateCacheStatus(track.uri);
            // Saved progress is restored only when the player is not on this track; when it is,
            // updateSeekBar shows the live position instead.
            boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (!isCurrentTrack) {
              restoreProgress(track.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheConnected = false;
      audioCacheService = null;
    }
  };

  /**
   * Receives the player's local broadcasts about state, position, track changes and errors, and
   * applies only those that concern this screen's track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
        String playbackState = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
        int updatedPlayerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
        AudioItem updatedCurrentItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
        // A state change counts only for player type 2, when the shown track is the playlist's
        // current one and the broadcast item matches it. Any other state change puts this screen
        // back to a stopped look.
        boolean currentTrackChanged = updatedPlayerType == 2 && playlist != null && updatedCurrentItem != null && playlist.getCurrentIndex() == trackIndex && updatedCurrentItem.isSameAs(playlist.getCurrentItem());
        if (currentTrackChanged) {
          // The STATE extra must be the name of a PlaybackState constant; valueOf throws for any
          // other string.
          onPlaybackStateChanged(AudioService.PlaybackState.valueOf(playbackState));
          if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
            updateGotoItem();
          }
        } else {
          resetProgress();
          setPlayPauseVisibility(false);
          stopBlink();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
        if (isCurrentFile(file)) {
          // The reported position is stored in the cache too, so reopening the track resumes
          // there.
          final int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, seekPosition);
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now-playing text is not shown on this screen
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
        int playlistTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
        // The screen follows the player to a new track only while the player holds this playlist.
        if (playlistTrackIndex != trackIndex && isPlaylistPlaying()) {
          showTrack(playlistTrackIndex);
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Receives the cache service's broadcasts and acts only on those whose uri or file matches the
   * shown track, updating the status text and the download menu entries.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
        String key = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
        if (key != null && (key.equals("audio_cache.dat") || key.equals("Podcast31240_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            updateMenuItems();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            hideDownloadProgress();
            updateMenuItems();
            // The status is set on screen and stored in the cache; setCachedStatus adds the
            // playback position when the player is on this track.
            setStatusText(CacheItem.CacheState.DOWNLOADED);
            setCachedStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              // The "deleted" message stays for 4500 ms and is then replaced by the real state:
              // playing or paused from the player, otherwise the cache's state for the file.
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatusText(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (audioCacheService != null) {
                      setStatusText(audioCacheService.getStatus(getCurrentFile()));
                    }
                  } else if (audioCacheService != null) {
                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast31240_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            setStatusText(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, message));
            } else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String getFile = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
        if (getFile != null && getFile.length() > 0) {
          if (getFile.equals(getCurrentFile())) {
            String statusStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
            if (statusStr != null) {
              // The STATUS extra must be the name of a CacheState constant; valueOf throws for any
              // other string.
              CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
              setStatusText(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Receives the file downloader's progress, cancellation and error broadcasts for the shown
   * track, and drives the status text and the progress bar.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            long bytesDownloaded = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
            // A known total shows "x of y" text and the progress bar. An unknown total (0 or less)
            // shows only the downloaded byte count and leaves the bar alone.
            if (totalBytes > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
              // Both byte counts go through the same toProgressUnits, so current and max stay on
              // one scale for the int-based ProgressBar.
              setDownloadProgress(TimeFormatter.toProgressUnits(bytesDownloaded), TimeFormatter.toProgressUnits(totalBytes));
            } else {
              setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
            }
            updateMenuItems();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            setStatusText(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, message));
            } else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            // After an error the bar is hidden in both cases: a message from the downloader is
            // shown as is, and without one the generic ERROR label is shown.
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Pauses only when the player is on this track; pausePlayback checks that itself.
      pausePlayback();
    }
  }

  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Uses the play mode read from preferences in onStart, so a plain tap may stream or download
      // depending on that setting.
      startPlayback(playMode);
      getActivityTitleForAnalytics();
    }
  }
}
