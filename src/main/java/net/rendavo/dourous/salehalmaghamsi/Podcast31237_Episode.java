/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel or delete it. In onStart the activity binds to an audio playback service and an
 * audio cache service and registers three local broadcast receivers; onStop unbinds and
 * unregisters them all, so service references are null between a stop and the next start. Playback
 * broadcasts are mirrored into the seek bar, the play and pause buttons, a blinking time label and
 * a status line. Cache status (queued, downloading, downloaded and so on) drives the status text
 * and which download, cancel and delete entries the menus show. trackIndex is the episode on
 * screen, and most checks compare it with the service's current track and the playlist's current
 * index, because the screen can show one track while another plays.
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
 * Detail screen for one episode; the base class supplies the toolbar, analytics hooks and the ad
 * loading used below.
 */
public class Podcast31237_Episode
        extends AndromoActivity
{
    /**
     * Static, so one instance serves every episode screen; it is used only by isParentReachable.
     */
    private static ParentChecker navHelper = new ParentChecker();
    /**
     * -1 means not yet resolved; onCreate looks the id up by class name only while it is still -1.
     */
    int sectionId = -1;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu is inflated, so every use
     * checks for null first.
     */
    private MenuItem goToTrackItem;
    /**
     * Their visibility is set both by refreshDownloadMenu and by onPrepareOptionsMenu, which use
     * slightly different rules for the cancel entry.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Looked up lazily on first use, by hideDownloadProgress or by the download progress receiver.
     */
    private ProgressBar downloadProgress;
    /**
     * Created and registered in onStart and set back to null in onStop, so the null check there
     * stops a second registration.
     */
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;

    private TextView statusText, currentTimeText, totalTimeText;
    private SeekBar seekBar;
    private View controlsView;
    private ImageButton playButton, pauseButton;

    /**
     * Flipped on every blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn;

    /**
     * Index into the playlist of the episode on screen; -1 means none. It is saved under "Track"
     * in onSaveInstanceState and only changes inside displayTrack.
     */
    private int trackIndex = -1;

    private AudioServiceReceiver audioReceiver;

    private AudioService audioService;
    /**
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while the connection is still pending.
     */
    private boolean serviceConnected, audioBindRequested;
    /**
     * While false, onCreateOptionsMenu removes the share entry from the menu.
     */
    private boolean shareEnabled = false;

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * Same pairing as for the audio service: bound means connected, requested means a bind is
     * already in flight.
     */
    private boolean cacheServiceBound, cacheBindRequested;

    private Playlist playlist;
    /**
     * Starts as STREAM but is overwritten in each onStart with the default play mode from the
     * podcast preferences.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Used to restore the status line a few seconds after a deletion message.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the controls and labels until applyAccentColor replaces it with a theme or swatch
     * color.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Finds the seek bar on first use and caches it in the field; onStop clears the field, so the
     * view is looked up again afterwards. Callers check the return value and then use the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * A color of -1 means no swatch color: the accent is taken from the theme named by the
     * toolbar_theme attribute, and if that attribute is missing (0) the previous accentColor is
     * kept. The chosen color then tints the play and pause icons with SRC_IN and colours five text
     * labels.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            final int sysToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (sysToolbarTheme != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, sysToolbarTheme));
                accentColor = color;
            }
        } else accentColor = color;
        ImageView imageView;

        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Receives the audio service's local broadcasts for state, position, track and error changes,
     * and updates only what belongs to the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                final int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");

                // A state change is applied only when it comes from player type 2 (the type this
                // screen gives the service), the playlist's current index is the displayed track,
                // and the broadcast item is the playlist's current item. Anything else means
                // another track or player is active, so the controls fall back to a stopped look.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the extra is missing.
                    final PlaybackState state = PlaybackState.valueOf(stateString);
                    setPlayPauseVisible(state == PlaybackState.Playing);

                    CacheState newState = null;
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // A recorded cache status wins over the playing label: a downloaded file
                        // shows DOWNLOADED, and PLAYING is shown only when the cache has no record
                        // (NONE).
                        newState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        startBlink();
                        // Paused is shown whatever the cache status is, and the time label starts
                        // blinking.
                        newState = CacheState.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        newState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() &&
                                (cacheService == null || !cacheService.isAvailable(currentItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (newState != null) {
                        updateStatusText(newState);
                    }
                    if (state == PlaybackState.Playing) {
                        // Once playback starts, the go to current track entry may need to appear
                        // or disappear.
                        updateGoToTrackItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are in milliseconds, the same unit the seek bar's max uses. Each one
                // is also stored in the cache service so the episode reopens at that point.
                final String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPos = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPos);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to the new track only when the service is playing
                // this screen's playlist; the same index is ignored.
                final int newTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    displayTrack(newTrackIndex);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and reacts only to those about the displayed track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                // These are the two cache files that this screen selects and merges when the cache
                // service connects, so either one finishing loading can change which menu entries
                // apply.
                if (file != null && (file.equals("audio_cache.dat") ||
                                     file.equals("Podcast31237_cache.dat"))) {
                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // The length check matters because getCurrentUri returns "" when there is no
                // track; without it an empty FROM_URI would match.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A finished download no longer needs its progress bar, and the download entry
                    // gives way to delete.
                    hideDownloadProgress();
                    refreshDownloadMenu();
                    updateStatusText(CacheState.DOWNLOADED);
                    // The download finished, so the current player position is stored with the new
                    // status. A position of -1 from getPosition, or a service not on this track,
                    // stores the status alone.
                    if (cacheService != null && playlist != null) {
                        int position = -1;
                        if (isCurrentPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4.5 seconds. Then the status is rebuilt from
                    // the playback state (playing, then paused) or, failing both, from the cache
                    // status, and the menu is refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                refreshDownloadMenu();
                            }
                        }, 4500);
                    }
                    // Shown alongside the status line, so the deletion is reported even when the
                    // status text view is missing.
                    Toast.makeText(Podcast31237_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The cancel entry must disappear and the download entry come back, so the
                    // menu is recomputed.
                    updateStatusText(CacheState.CANCELLED);
                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    // A message sent by the cache service is shown in place of the generic error
                    // label.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }

                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                        if (status != null) {
                            // An unknown status name makes valueOf throw, which is not caught
                            // here.
                            CacheState newStatus = CacheState.valueOf(status);
                            updateStatusText(newStatus);
                            refreshDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service and reconciles its playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; if it yields null the connection is
            // ignored and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceConnected = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // With the same playlist, the service's instance is adopted so the current
                    // index and state come from the service.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                    } else {
                        // A different playlist that is preparing, playing or paused is left in the
                        // service; only an idle one is replaced by this screen's playlist.
                        if (pl.state == PlaybackState.Preparing || pl.state == PlaybackState.Playing
                                || pl.state == PlaybackState.Paused) {
                            // leave the active playlist alone
                        } else {
                            // the service's playlist is idle
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // no playlist set yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Playlist ownership can change the go to current track entry, so the options menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on this screen's track, the time label blinks just as
                // it does after a Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // track is current
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a local playlist, the service's playlist is adopted only if it was
                // started as player type 2 and its owner matches this class. The name is compared
                // first; the contains test runs only when that fails, and it needs classNameFragment
                // to be non-null.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        final String name = Podcast31237_Episode.this.getClass().getName();
                        // Adopting the playlist then displays the service's current track, so a
                        // screen opened with no track shows what is playing.
                        if ((name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.classNameFragment))) {
                            playlist = currentPlaylist;
                            displayTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service is lost; audioBindRequested is not reset
            // here.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Binds the cache service, picks the cache files and restores status, saved position and
     * download menu for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The shared cache is selected first and the podcast's own cache file is then
                // requested for merging into it.
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31237_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // The saved position is restored only when the service is not already
                        // playing this track; in that case updateSeekBar shows the live position
                        // instead.
                        if ((audioService == null) ||
                                !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    refreshDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes every cache helper below return its no-service default.
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Empty or null URIs never match, so "" from getCurrentUri cannot look like the current file.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can call equals and length on the result.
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

    /**
     * False without a cache service. Otherwise a download is allowed unless the URI is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING; for example CANCELLED or ERROR allow a new attempt.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return !(status == CacheState.QUEUED || status == CacheState.DOWNLOADING ||
                status == CacheState.DOWNLOADED || status == CacheState.PLAYING);
    }

    /**
     * Queued URIs count as not downloading here; isQueuedOrDownloading covers both.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Gives the cache status, or ifNone when the cache has no record or is not bound. For example,
     * a DOWNLOADED file with ifNone PLAYING gives DOWNLOADED, and an unknown file gives PLAYING.
     */
    private CacheState resolveCacheState(String uri, CacheState ifNone) {
        CacheState status;

        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        } else {
            status = CacheState.NONE;
        }

        if (status != CacheState.NONE) {
            return status;
        } else {
            return ifNone;
        }
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        } else return CacheState.NONE;
    }

    /**
     * Returns the seek bar's progress in milliseconds, which playCurrentTrack sends as the start
     * position; 0 without a seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Compares only with the playlist's own current index and does not ask the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistPlaying: the service must also be on the displayed track.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Looks the bar up lazily, because it may be hidden before any progress broadcast has arrived.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Receives download progress, cancel and error broadcasts and updates the status line and
     * progress bar for the displayed track.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y". Both byte counts go through the
                    // same TimeFormatter.toProgressUnits, so the bar's max and progress share one
                    // int unit.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressSeconds = TimeFormatter.toProgressUnits(progressBytes);
                        final int totalSeconds = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSeconds);
                            downloadProgress.setProgress(progressSeconds);
                            // The bar hides itself once progress reaches the total, so a finished
                            // download leaves no full bar on screen.
                            downloadProgress.setVisibility(progressSeconds < totalSeconds ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total (0 or less), only the bytes received so far are
                        // shown and the bar is left as it is.
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The first progress broadcast can change the download state, so the menu is
                    // recomputed.
                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Status, bar and menu are all reset so the user can start the download again.
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshDownloadMenu();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshDownloadMenu();
                }
            }
        }
    }

    /**
     * Null becomes "", and the label is found lazily because it may not exist before the controls
     * are inflated.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString != null ? timeString : "");
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString != null ? timeString : "");
        }
    }

    /**
     * Runs on the UI thread and reposts itself every second through the seek bar only while the
     * service is playing. Pausing therefore ends the loop, and updateSeekBar starts it again.
     * After onStop clears seekBar, the next tick does nothing and does not repost.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean qualifies = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        qualifies = true;
                    }
                    // The position is applied only when the service holds this playlist and sits
                    // on the displayed track, so another episode's position never shows here.
                    qualifies = qualifies && audioService.currentTrackIndex == trackIndex;
                    if (qualifies) {
                        int p = audioService.getPosition();
                        // A position of 0 or less shows as 0:00.
                        if (p > 0) {
                            seekBar.setProgress(p);
                            setCurrentTime(TimeFormatter.formatMillis(p));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the position saved in the cache for the URI; a value of 0 or less leaves the bar
     * unchanged.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Zeroes the bar and the time label; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Looks the seek bar up again on every call and syncs it with the service. When the service is
     * prepared on this track, the bar gets the live duration and position and the one-second
     * updater starts if playing. Otherwise the cache's saved position for the displayed URI is
     * shown. It also installs the drag listener and sets the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean qualifies = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            qualifies = qualifies && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && qualifies) {
                // The service's duration is in milliseconds and becomes the bar's max, matching
                // the positions applied later.
                seekBar.setMax(audioService.getDuration());

                int p = audioService.getPosition();
                if (p > 0) {
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormatter.formatMillis(p));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int d = audioService.getDuration();
                setTotalTime(d > 0 ? TimeFormatter.formatMillis(d) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not live on this track: the bar shows the saved position so a replay can resume
                // from it.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int p = cacheService.getProgress(item.uri);
                    if (p > 0) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.formatMillis(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed on every call; assigning it again simply replaces the
            // earlier one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // onProgressChange is also triggered when progress is changed through
                        // a call to seekBar.setProgress(position)
                        boolean qualifies = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                qualifies = true;
                            }
                        }
                        qualifies = qualifies && audioService.currentTrackIndex == trackIndex;
                        // Off the live track, dragging only moves the bar and stores the position
                        // in the cache; the next play then starts there because playCurrentTrack
                        // reads getSeekPosition.
                        if (qualifies) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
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
            // The pause button is shown only when the service is playing this very track.
            setPlayPauseVisible(audioService.isPlaying() && qualifies);
        }
    }

    /**
     * Writes free text to the status line, for example buffering or download progress, in place of
     * a cache state label.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message != null ? message : "");
        }
    }

    /**
     * Does nothing without a cache service, so the previous status text stays.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * STOPPED and READY blank the line; every other state shows its label.
     */
    private void updateStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The buttons container is clickable too, and its listener is swapped so a tap anywhere on it
     * plays or pauses to match the visible button.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = this.findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Skips an id that is already in the menu, so building the menu twice cannot add duplicates.
     */
    private static void addMenuItemOnce(ContextMenu menu, int id, int menuId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, menuId);
        }
    }

    /**
     * Static and shared by all instances; it gates the download entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled;

    // toggles the current time's visibility on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Started on Paused and stopped on every other state.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the label: stopping always leaves the current time visible, so a stop between ticks
     * does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the playlist item at the given index. An index without an item leaves the screen and
     * trackIndex unchanged. It then fills the labels, restores status and saved position, sets the
     * duration and refreshes the menus and play state.
     */
    private void displayTrack(int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                final String name = item.title;
                final String description = item.description;
                String date = "";
                // A parsable date is shown as a relative span measured from now, with minute
                // granularity and abbreviated units; an unparsable date is shown as it was given.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView textView = (TextView) this.findViewById(R.id.title_text);
                if (textView != null) textView.setText(name);

                textView = (TextView) this.findViewById(R.id.track_text);
                String trackString;
                if (this.trackIndex != -1 && playlist != null) {
                    final int count = playlist.size();
                    // The 0-based index is shown 1-based: index 0 in a playlist of 12 reads as "1
                    // of 12".
                    trackString = getString(R.string.x_of_y, this.trackIndex + 1, count);
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    trackString = "";
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) this.findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) this.findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null) {
                        textView.setText(getString(R.string.no_description));
                    } else {
                        textView.setText(description != null ? description : "");
                    }
                }
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);

                // The artist is a fixed empty string, so the artist heading, line and text are
                // always hidden here.
                final String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);
                // The download bar stays visible only while this item is actually downloading.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);
                // The item's duration is in seconds and the bar works in milliseconds, so 1800 s
                // gives a max of 1,800,000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToTrackItem();

                refreshDownloadMenu();
                // Brings the play and pause buttons, blink and status in line with the service for
                // the newly shown track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String msg = "Podcast (" + ResourceLookup.getName(this, sectionId) + ")";
            }
        }
    }

    /**
     * Does the same work as the STATE_CHANGED branch of the receiver but reads the state straight
     * from the service, without the track match check. It returns at once when the service is not
     * bound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
        } else return;

        final PlaybackState playbackState = audioService.getState();
        CacheState newState = null;
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            newState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
        } else if (playbackState == PlaybackState.Paused) {
            startBlink();
            newState = CacheState.PAUSED;
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            newState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                final AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() &&
                        (cacheService == null || !cacheService.isAvailable(currentItem.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
        if (newState != null) {
            updateStatusText(newState);
        }
    }

    /**
     * The entry is shown when the service holds this playlist and the displayed track is not the
     * playlist's current one. The menu is invalidated only when visibility really changes, which
     * avoids needless menu rebuilds.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            final boolean visible = goToTrackItem.isVisible();
            boolean canBeVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isCurrentTrack();

            if (visible != canBeVisible) {
                goToTrackItem.setVisible(canBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Without a cache service or playlist, all three download entries are hidden. Otherwise:
     * download shows for a remote uncached item that canDownload allows, cancel only while
     * DOWNLOADING, and delete for a downloadable item that is cached. The menu is invalidated only
     * if something changed.
     */
    private void refreshDownloadMenu() {
        if (cacheService == null || playlist == null) {
            boolean neededChange = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                neededChange = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                neededChange = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                neededChange = true;
            }

            if (neededChange) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        final String uri = getCurrentUri();
        final AudioItem item = playlist.getItem(trackIndex);

        final boolean downloadable = item != null && item.isRemote() && !cacheService.isAvailable(uri);
        boolean neededChange = false;

        if (downloadItem != null) {
            final boolean visible = downloadItem.isVisible();
            boolean canBeVisible = downloadable && canDownload(uri);
            if (visible != canBeVisible) {
                downloadItem.setVisible(canBeVisible);
                neededChange = true;
            }
        }

        if (cancelDownloadItem != null) {
            final boolean visible = cancelDownloadItem.isVisible();
            boolean canBeVisible = downloadable && isDownloading(uri);
            if (visible != canBeVisible) {
                cancelDownloadItem.setVisible(canBeVisible);
                neededChange = true;
            }
        }

        if (deleteItem != null) {
            final boolean visible = deleteItem.isVisible();
            boolean canBeVisible = item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentUri());
            if (visible != canBeVisible) {
                deleteItem.setVisible(canBeVisible);
                neededChange = true;
            }
        }

        if (neededChange) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * Starting the service keeps it running beyond this binding. Binding happens only once; when
     * already connected, the seek bar is simply refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Pauses only when the service is on this playlist and the displayed track. The && stops
     * audioService from being read when qualifies is already false, and the cache is marked PAUSED
     * before the pause intent goes out.
     */
    private void pausePlayback() {
        boolean qualifies = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                qualifies = true;
            }
        }
        qualifies = qualifies && audioService.currentTrackIndex == trackIndex;
        if (qualifies) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Hands this screen's playlist to the service, then picks a path: a local file plays from the
     * seek bar position. A downloadable non-live item plays from the cache, streams in STREAM
     * mode, or else is downloaded. Each play path saves the start position in the cache first.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item == null) return;
            if (item.isLocalFile()) {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }
                updateStatusText(CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                // check if it's in cache
                if (cacheService != null) {
                    if (cacheService.isAvailable(item.uri)) {
                        // cache hit, play cached version
                        Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);
                        // STREAMING is shown only when the service is already on this file and
                        // streaming; otherwise the cached copy is reported as PLAYING.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(intent);
                    } else {
                        // not in cache
                        if (playMode == PlayMode.STREAM) {
                            // stream it
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // The opposite choice: PLAYING only if the service is already playing
                            // this file locally, otherwise STREAMING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService(intent);
                        } else { // download
                            if (canDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // A download needs external storage; without it, a toast
                                    // explains why nothing started.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekPosition = getSeekPosition();
                                        cacheService.setProgress(item.uri, seekPosition);
                                        if (!cacheService.download(fromUri, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A downloadable item cannot be played or fetched without the cache service,
                    // so the user is told and nothing is started.
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }


            }
        }
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the play mode from the preferences, so a tap may stream or download.
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    };

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31237_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Download, download and play, and
     * delete work through the bound cache service or, when it is not bound, through a start intent
     * carrying the URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
        case 11: // download and play
            if (playlist == null) return true;
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 == null) return true;

            // A fresh notification id and a pending play intent for this track are handed to the
            // download, so playback can be started once it finishes.
            int notificationId = IdGenerator.nextId();
            PendingIntent pendingIntent = Podcast31237.createPlayIntent(
                    this, playlist, trackIndex, item1.title, notificationId);

            if (cacheService != null) {
                cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
            }
            getActivityTitleForAnalytics();
            break;
        case 12: // download
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case 13: // cancel download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case 14: // stream
            playCurrentTrack(PlayMode.STREAM);
            getActivityTitleForAnalytics();
            break;
        case 15: // Play
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
            break;
        case 16: // pause
            if (isCurrentPlaying()) {
                pausePlayback();
            }
            break;
        case 17: // stop
            // Stop is sent only when the service holds this playlist, so another player's playback
            // is not stopped from here.
            if (isPlaylistPlaying()) {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        // Seeks the service's current track to 0 and clears that item's saved position. The
        // visible bar is reset only if the displayed track is the one playing.
        case 18: // rewind to 0
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        cacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isCurrentPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;

        case 19: // delete
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentUri());
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the playback controls into their stub, wires click and long-press menus to the
     * buttons, and restores the saved track index.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31237_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // hide stub
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu means a long press opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = this.findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (sectionId == -1) sectionId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31237");

		if (savedInstanceState != null) {
			// Only the index is restored here; the playlist itself is picked up in onStart, which
			// then displays the track.
			trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                displayTrack(trackIndex);
            }
		}

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31237_PlaylistManager.getCurrentPlaylist();
                displayTrack(trackIndex);
            }
        }

		LinearLayout contentAdLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Volume keys on this screen adjust the music stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme accent now; onToolbarSwatchReady may replace it later.
        applyAccentColor(-1);
	}

    /**
     * Rebuilt from the cache and playback state on every long press, and only when both the cache
     * service and the playlist are present. A remote item that is not cached gets download,
     * cancel, stream, pause and stop choices. A local or cached item gets play, pause and stop.
     * Rewind and delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemOnce(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemOnce(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemOnce(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fromUri = getCurrentUri();
                boolean canBePlayed = false;
                if (cacheService != null) {
                    CacheState state = cacheService.getStatus(fromUri);
                    // Streaming is offered only when the item is in none of these states, for
                    // example NONE, CANCELLED or ERROR.
                    if (!(state == CacheState.STREAMING ||
                            state == CacheState.DOWNLOADING ||
                            state == CacheState.DOWNLOADED ||
                            state == CacheState.PLAYING ||
                            state == CacheState.PAUSED)) {
                        canBePlayed = true;
                    }
                }

                if (canBePlayed) {
                    addMenuItemOnce(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (
                        audioService.isPlaying() ||
                                audioService.isPaused()
                )) {
                    addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (
                            audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemOnce(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isAvailable(getCurrentUri())) {
                addMenuItemOnce(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

	/**
	 * Keeps references to the four toggled entries so later code can show or hide them without
	 * another lookup, then keeps or removes share according to shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem =  menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reuses this activity for a new episode: the manager's current playlist is adopted if there
     * is one, and a TRACK_INDEX of -1 keeps the track already on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist pl = Podcast31237_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                displayTrack(trackIndex);
            }
        }
    }

    /**
     * Share builds its text and falls through to the single startActivity at the end; every other
     * case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            // go to track
            if (playlist != null) {
                final int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    displayTrack(currentIndex);
                    return true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
            }
            return true;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        case R.id.share:
            final String title = this.getTitle().toString();
            String subject = title;

            if (playlist != null) {
                String text = "";
                final AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 != null) {
                    String content = item1.title;
                    final String artist = item1.artist;
                    final String production = item1.album;
                    final String date = item1.date;

                    final boolean hasArtist = artist != null && artist.length() > 0;
                    final boolean hasProduction = production != null && production.length() > 0;
                    final boolean hasDate = date != null && date.length() > 0;

                    // The header joins what exists in brackets after the title. For example artist
                    // "A" and album "B" with no date give "T (A, B)", and with none of the three
                    // the text is just "T". The URI follows after a space.
                    if (hasArtist || hasProduction || hasDate) {
                        String header = content + " (";
                        if (hasArtist) {
                            header += artist;
                            if (hasProduction) {
                                header += ", " + production;
                            }
                            if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    header += ", " + DateUtils.formatDateTime(this,
                                            publishDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasProduction) {
                            header += production;
                            if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    header += ", " + DateUtils.formatDateTime(this,
                                            publishDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date publishDate = DateParser.parse(date);
                            if (publishDate != null) {
                                header += DateUtils.formatDateTime(this,
                                        publishDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        header += ")";
                        content = header;
                    }

                    text = content + " "; // separate content from URI
                    text += item1.uri;
                }
                subject = text;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
            break;
        case R.id.stop:
            if (isPlaylistPlaying()) {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        cacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            return true;
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentUri());
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Go to current track shows when the service holds this playlist, the playlist has a current
	 * index, and that index is not the displayed one. The download entries follow
	 * downloadsEnabled; unlike refreshDownloadMenu, cancel here also shows while the item is
	 * QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean v = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                v &= currentIndex != -1;
                if (v) {
                    if (currentIndex == trackIndex) { // current track already up
                        v = false;
                    }
                }
                goToTrackItem.setVisible(v);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled &&
                cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !cacheService.isAvailable(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentUri()));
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the index is saved; the playlist comes back from the playlist manager in onStart.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Picks the playlist up from the manager if none is held, shows the track from the field or
     * the intent, and reads the play mode. It then binds both services and registers the three
     * receivers. Each bind and registration is guarded, so a repeated onStart does not duplicate
     * them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31237_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                displayTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        displayTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 marks the service as driven by an episode screen like this one; the
            // receivers and playlist checks look for the same value.
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority, so it can keep working after onStop unbinds.
            this.startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT|BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound: the same cache files are selected and merged again so the cache
            // matches this podcast.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Podcast31237_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");

            // The local broadcast manager matches categories just as the system does, so the
            // filters add the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

		// Syncs the seek bar with whatever is already bound; if a service connects later, its
		// connection callback runs this again.
		updateSeekBar();
	}

    /**
     * Asks for the cache to be saved before unbinding and clearing the reference. It then unbinds
     * both services and resets their flags so the next onStart binds again, and unregisters all
     * three receivers. Clearing statusText and seekBar forces fresh lookups and ends the progress
     * updater at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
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
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar color of -1 means no swatch, so the backgrounds are left alone; the accent is
     * always applied, and a -1 accent falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyAccentColor(accentColor);
    }
}
