/*
 * Shows a single podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, a status line and menus for downloading, cancelling, deleting, rewinding
 * and sharing. In onStart the screen binds to the playback service (AudioService) and the cache
 * service (AudioCacheService), and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. The shared state is playlist,
 * trackIndex, audioService and audioCache. getCurrentFileUri derives the shown track's URI from
 * playlist and trackIndex, and the receivers compare every incoming URI against it before touching
 * the UI. Playback commands go to the service as intents. Download commands go straight to the
 * cache when it is bound and otherwise as start intents. The seek position is stored in the cache
 * per URI, so a track reopened later resumes where it was left.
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
 * The shown track is playlist.getItem(trackIndex); while there is no playlist or no item at that
 * index, getCurrentFileUri returns an empty string, and the broadcast handlers never match it
 * because they require a non-empty URI.
 */
public class Podcast31247_Episode extends AndromoActivity {
    /**
     * Applies cache-service broadcasts to the UI. Every branch except LOADED first checks that the
     * broadcast's URI extra is non-empty and equal to the shown track's URI, so events about other
     * episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                // LOADED is matched on the cache file name rather than a track URI. The accepted
                // names are the shared file that selectCache opens and the per-podcast file passed
                // to requestMerge. Once either has loaded, availability may have changed, so only
                // the menu is refreshed.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast31247_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // The start of a download only changes menu visibility, for example showing cancel
                // and hiding download; the status text is written later by the file downloader's
                // PROGRESS handler below.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // Covers both a finished download and a file that was already cached: the progress
                // bar is hidden, DOWNLOADED is shown, and the state is then written back to the
                // cache.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    // Store the downloaded status, with the playback position if there is one
                    if ((audioCache != null) && (playlist != null)) {
                        // A value of -1 means "no playback position" and is replaced only when the
                        // service is on this very track. A download that completes while the track
                        // plays therefore keeps its position, for example 83000 ms, stored
                        // together with the DOWNLOADED status in one setProgressAndStatus call.
                        int progress = -1;
                        if (isPlayingThisTrack()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCache.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // After a deletion the deleted text stays visible for 4500 ms, and the delayed
                // task below then replaces it with the current state.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    showStatusText(context.getString(R.string.status_deleted));
                    // Reset the status with a delay
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task prefers the service's overall playing or paused
                                // state and otherwise shows the cache's stored status. It reads
                                // getCurrentFileUri when it runs, so if another track has been
                                // shown meanwhile, that track's status appears.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCache != null) {
                                        showStatus(audioCache.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if (audioCache != null) {
                                    showStatus(audioCache.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31247_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown through the error_message format string;
                    // a missing or empty one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra instead of FROM_URI.
                // CacheState.valueOf needs an exact enum constant name and throws
                // IllegalArgumentException for anything else.
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service in the UI. Its STATE_CHANGED handling uses the same state-to-UI
     * mapping as syncWithService, but only for updates about the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // Only respond if the update is for the podcast player and for the track shown here
                if ((playerType == 2) && (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // valueOf throws on a null or unknown name, so the service must send a
                    // PlaybackState constant name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        // updateSeekBar re-reads duration and position and starts the one-second
                        // progressUpdater. resolveCacheState lets a stored cache state such as
                        // DOWNLOADED or STREAMING win, falling back to PLAYING only when the cache
                        // reports NONE.
                        updateSeekBar();
                        startBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        showStatus(cacheState);
                        updateGotoTrackItem();
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the bar and the elapsed text to 0:00. It shows the stored
                        // cache state, or STOPPED, which showStatus renders as empty text.
                        resetProgress();
                        startBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        showStatus(cacheState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for downloadable items not yet in the cache.
                        // While the cache is unbound, every downloadable item counts as not
                        // cached; cached or local files prepare without that text.
                        startBlinking();
                        // Show "Buffering" if the track is not downloaded
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isDownloadable() && (audioCache == null || !audioCache.isAvailable(item.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // The position is in milliseconds and defaults to 0 when the extra is missing. It
                // moves the bar and the elapsed text, and is saved in the cache under the file, so
                // restoreCachedPosition can bring it back when the episode is reopened.
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        showCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(fileName, progress);
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this action
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, which is why the field is reached
                // through Podcast31247_Episode.this. The screen follows the service to a new track
                // only when the index differs from the shown one and the service holds this
                // activity's playlist.
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if ((trackIndex != Podcast31247_Episode.this.trackIndex) && isCurrentPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // This error carries no URI, so while the service is bound it marks the status as
                // ERROR whatever track the service was on.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies the file downloader's progress, cancel and error broadcasts, each gated on the shown
     * track's URI like the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    long bytesDownloaded = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the bar's max and progress
                    // are both converted by toProgressUnits. With a total of 0, which is also the
                    // default for a missing extra, only the byte count so far is shown and the bar
                    // is left alone.
                    if (totalBytes > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int maxProgress = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches max. For example, equal
                            // converted values at the end of a download make it GONE.
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshing the menu here keeps cancel visible and download hidden while
                    // bytes are still arriving.
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Same message rule as the cache error branch, but here the progress bar is
                    // hidden too, since the download has stopped.
                    String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Set on the pause button in onCreate, and on the buttons container by updatePlayPauseButtons
     * while the track plays.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with playbackMode, which onStart reloads from the podcast preferences each time the
     * screen starts.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gates the download entries in the context menu, and the download, cancel and delete options
     * items in onPrepareOptionsMenu; while it is false those are left out or hidden.
     */
    private static boolean adsEnabled;
    /**
     * The view fields are looked up lazily on first use. statusText and seekBar are cleared in
     * onStop, so they are found again after a restart.
     */
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    // The resource ID of the activity label
    int resourceId = -1;

    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String TRACK_INDEX = "Track";

    /**
     * Set when a bind is requested and cleared in onStop. Together with the matching bound flag it
     * stops onStart and startAudioService from binding a second time before onServiceConnected has
     * arrived.
     */
    private boolean audioBindRequested;
    private boolean audioCacheBindRequested;
    /**
     * Taken from the binder in onServiceConnected. They are null while unbound, after a disconnect
     * and after onStop, which is why almost every method checks them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Used for the in-process broadcasts that the three receivers register for in onStart and drop
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareEnabled = false;
    private int trackIndex = -1;
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Comes from Podcast31247_PlaylistManager or from the service. When isSamePlaylist holds, it
     * is switched to the service's own instance, so its current index follows playback.
     */
    private Playlist playlist;
    private PlayMode playbackMode = PlayMode.STREAM;
    // Items that appear conditionally
    private MenuItem gotoCurrentTrackItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    /**
     * Bound to the looper of the thread that constructs the activity; used for the delayed status
     * reset after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Starting accent color, kept when the toolbar theme attribute resolves to no resource.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Last swatch color applied as the background of the controls and the episode header.
     */
    private int toolbarColor;

    private PlayClickListener playClickListener = new Podcast31247_Episode.PlayClickListener();
    private PauseClickListener pauseClickListener = new Podcast31247_Episode.PauseClickListener();
    /**
     * Reconciles this screen's playlist with the service's when the playback service connects,
     * then refreshes the UI from the live service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // When the binder's reference resolves to null, the method returns without setting
            // audioServiceBound, so everything keeps treating the service as absent.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();
            // Check if the audio service has a playlist. If not, this instance will set the playlist
            if (playlist != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The playlist is the same. Point the local variable to the playlist in the service
                else if (playlist.isSamePlaylist(localPlaylist)) {
                    playlist = localPlaylist;
                }
                // The playlist is different; replace it only if the service is not busy with it
                else if (localPlaylist.state != AudioService.PlaybackState.Preparing &&
                        localPlaylist.state != AudioService.PlaybackState.Playing &&
                        localPlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Update the menu items
                supportInvalidateOptionsMenu();
                // If this is the current track and it is paused, stop the blinking of the time text
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Take over the service's playlist if it was created by this activity
                Playlist localPlaylist = audioService.getPlaylist();
                // This screen has no playlist yet. It adopts the service's list only when the
                // service reports player type 2 and the list records this activity's class name or
                // marker, and then shows the list's current track.
                if (localPlaylist != null && localPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className = Podcast31247_Episode.this.getClass().getName();
                    if (className.equals(localPlaylist.activityClassName) || className.contains(localPlaylist.classNameFragment)) {
                        playlist = localPlaylist;
                        // The service's current track becomes the shown one, so reopening the
                        // screen lands on what is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection is lost unexpectedly; clearing the reference makes the
            // null checks skip service calls until a rebind.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, this selects the cache files and then fills in the status,
     * position and menu for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audioCacheBound is set before the reference is checked, so onStart will not request
            // another bind until onStop clears the flag.
            audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            if (audioCache != null) {
                // The same pair of calls as in onStart: open the shared cache file, then ask for
                // the per-podcast file to be merged into it; the LOADED broadcast reports either
                // file by name.
                String localCacheFileName = "audio_cache.dat";
                audioCache.selectCache(localCacheFileName);
                audioCache.requestMerge("Podcast31247_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The stored status is shown first. The stored position is restored only
                        // when the service is not already on this track of this playlist, so a
                        // live position is not pulled back to an older saved value.
                        updateCacheStatus(item.uri);
                        boolean isCurrentTrack = false;
                        // If the service is playing this track, keep its progress intact
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                isCurrentTrack = true;
                            }
                        }
                        if (!isCurrentTrack) {
                            restoreCachedPosition(item.uri);
                        }
                    }
                    // The menu is refreshed now that cache availability can be checked.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31247_activity_title);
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
     * The possible parent screens for up navigation come from a string-array resource.
     */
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
        return navigationHelper.isReachable(this, "material");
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
     * Lazy lookup. Callers test the result for null and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's stored state for the file and uses the fallback only for NONE. For
     * example, DOWNLOADED is returned as DOWNLOADED, while NONE or an unbound cache with fallback
     * PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getStatus(fileName);
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = fallback;
        }
        return cacheState;
    }

    /**
     * Applies the accent color to the playback controls. A color of -1 uses the toolbar theme's color.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, accentColor keeps its previous value: the
            // field default or the last swatch color.
            if (resource != 0) {
                accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, resource));
            }
        }
        else {
            accentColor = color;
        }

        // The icons are tinted with SRC_IN, so the drawable's shape keeps only the accent color.
        // Each view may be absent from the layout and is skipped if so; the casts assume ImageView
        // for the buttons and TextView for the texts.
        View element = findViewById(R.id.play);
        if (element != null) {
            ((ImageView) element).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        element = findViewById(R.id.pause);
        if (element != null) {
            ((ImageView) element).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        element = findViewById(R.id.time_current);
        if (element != null) {
            ((TextView) element).setTextColor(accentColor);
        }

        element = findViewById(R.id.status_text);
        if (element != null) {
            ((TextView) element).setTextColor(accentColor);
        }

        element = findViewById(R.id.time_total);
        if (element != null) {
            ((TextView) element).setTextColor(accentColor);
        }

        element = findViewById(R.id.track_text);
        if (element != null) {
            ((TextView) element).setTextColor(accentColor);
        }

        element = findViewById(R.id.date_text);
        if (element != null) {
            ((TextView) element).setTextColor(accentColor);
        }
    }

    /**
     * startService keeps the service running beyond this binding. When the service is already
     * bound, no onServiceConnected will follow, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present, so an id is added at most once however many branches ask for it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * STOPPED and READY show an empty line. Every other state shows its label from getLabel.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Stopped and ready show an empty status text
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Needs a playlist with a valid trackIndex. A bound service first receives this playlist with
     * player type 2, replacing whatever list it held, and is marked active. The path then depends
     * on the item: a local file, a non-cacheable item, an already cached file, stream mode, or
     * download mode.
     */
    private void startPlayback(PlayMode playbackMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The play intent carries the track index, player type 2 and SEEK_TO taken from
                // the bar, so playback resumes where the bar shows, for example 83000 ms. The same
                // position is stored in the cache first.
                if (item.isLocalFile()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    // Allow seeking
                    int seekTo = getSeekPosition();
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, seekTo);
                    }
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                // Not local, check if downloadable
                else if (item.isLiveStream() || !item.isDownloadable()) {
                    // Nothing to do for items that cannot be cached
                }
                else {
                    if (audioCache != null) {
                        // Check if the item is already downloaded
                        if (audioCache.isAvailable(item.uri)) {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            // Allow seeking
                            int seekTo = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                            audioCache.setProgress(item.uri, seekTo);
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            // Shows STREAMING when the service is still streaming this same file,
                            // otherwise PLAYING.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            showStatus(cacheState);
                            startAudioService(intent);
                            return;
                        }
                        // Not already downloaded. Check whether to stream or download
                        if (playbackMode == PlayMode.STREAM) {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            // Allow seeking
                            int seekTo = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                            audioCache.setProgress(item.uri, seekTo);
                            // Shows STREAMING unless the service is already playing this file from
                            // local storage, in which case it shows PLAYING.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                            showStatus(cacheState);
                            startAudioService(intent);
                            return;
                        }
                        // Playback mode is download. See if downloading is an option.
                        if (!canDownload(item.uri)) {
                            return;
                        }
                        // Downloading needs external storage. The bar's position is saved to the
                        // cache before the download starts, so restoreCachedPosition can bring it
                        // back afterwards.
                        String fileUrl = item.uri;
                        if ((fileUrl != null) && (fileUrl.length() > 0)) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCache.setProgress(item.uri, getSeekPosition());
                                boolean success = audioCache.download(fileUrl, true);
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        // Without a bound cache, neither availability nor stream-or-download can
                        // be decided, so the user is told and nothing starts.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Swaps the button visibility and the container's click listener together, so a tap anywhere
     * on the button area pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The views may not be set up yet when the service calls back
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
     * Gets whether download action should be enabled for the current file. It must not be already cached
     * and not already be in the process of downloading.
     *
     * @return True if download action should be enabled, false otherwise
     */
    private boolean canDownload(String fileName) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheState status = audioCache.getStatus(fileName);
        // PLAYING also blocks a new download. Any other state, such as NONE, CANCELLED or ERROR,
        // returns true, so a cancelled or failed download can be started again.
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Loads and displays the track specified by the index
     *
     * @param index The index of the track to display
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem status = playlist.getItem(index);
            if (status != null) {
                // Remember the track index so that the play and pause buttons will know what to do
                trackIndex = index;
                String title = status.title;
                String description = status.description;
                String dateString = "";
                // A parseable date is shown relative to now, at minute resolution with abbreviated
                // month and relative units. An unparseable one is shown as the raw string, and a
                // null or empty one hides the date view.
                if ((status.date != null) && (status.date.length() > 0)) {
                    Date parsedDate = DateParser.parse(status.date);
                    Date date = new Date();
                    if (parsedDate != null) {
                        dateString = "" + DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), date.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                    } else {
                        dateString = status.date;
                    }
                }
                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                view = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The index is zero-based but the text is not. For example, trackIndex 4 in a
                    // playlist of 12 passes 5 and 12 to the x_of_y format.
                    String text = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (view != null) {
                        view.setText(text);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (view != null) {
                        view.setText(dateString);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the no_description placeholder, while an empty one
                    // is shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    view.setText(description);
                }
                // Set the artist
                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The cache status is shown. A progress bar left over from another track is hidden
                // unless this URI is downloading, and the stored position is restored.
                updateCacheStatus(status.uri);
                if (getCacheState(status.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCachedPosition(status.uri);
                // The duration is in seconds and the bar works in milliseconds, so 125 becomes a
                // max of 125000. When the duration is 0 or less, the bar max and total time keep
                // their earlier values.
                if (status.duration > 0) {
                    showTotalTime(TimeFormatter.formatSeconds(status.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(status.duration * 1000);
                    }
                }
                // After the menus, syncWithService lets the live playback state override the
                // cached status just shown.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                String activityDetails = "Podcast (" + ResourceLookup.getName(this, resourceId) + ")";
            }
        }
    }

    /**
     * Returns whether this activity's playlist is the one loaded in the audio service
     *
     * @return True if the service has this playlist, false otherwise
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns whether or not the specified file is actively being downloaded using the audio cache service
     *
     * @param fileName The file to check for
     * @return True if the file is being downloaded, false otherwise
     */
    private boolean isDownloading(String fileName) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCache.getStatus(fileName);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares only the playlist's current index with the shown one, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns whether or not the specified file is queued or being downloaded using the audio cache service
     *
     * @param fileName The file to check for
     * @return True if the file is queued or is being downloaded, false otherwise
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCache.getStatus(fileName);
        return (cacheState == CacheItem.CacheState.QUEUED) ||
               (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns whether the track displayed in this activity is the service's current track.
     *
     * @return True if it is the service's current track, false otherwise
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Returns whether the specified file is the one of the track displayed. Null-safe.
     *
     * @param fileUrl The name to check for
     * @return True if it is the same file, false otherwise
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentFileUri()));
    }

    /**
     * Returns NONE while the cache is unbound, so callers can compare states without a null check.
     */
    private CacheItem.CacheState getCacheState(String fileUrl) {
        if (audioCache != null) {
            return audioCache.getStatus(fileUrl);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this track of this playlist. PAUSED is stored in the cache
     * before the PAUSE intent is sent, so the stored status is already PAUSED when the service
     * handles the pause.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The bar's position in milliseconds, or 0 when the bar is absent; startPlayback and the
     * download path send or store it.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Updates the status text with the cache status of the specified file.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(fileName);
            showStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a stored position above 0 is applied. A 0 leaves the bar and elapsed text unchanged
     * instead of resetting them.
     */
    private void restoreCachedPosition(String fileName) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(fileName);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                showCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Conditionally shows/hides the "Go to current track" menu item
     */
    private void updateGotoTrackItem() {
        // Visible when the service is bound, a track is shown, the service holds this playlist and
        // the shown track is not the playlist's current one. The menu is invalidated only when
        // visibility actually changes.
        if (gotoCurrentTrackItem != null) {
            boolean isEnabled = gotoCurrentTrackItem.isVisible();
            boolean canEnable = (audioService != null) && (trackIndex != -1) &&
                    isCurrentPlaylistPlaying() && !isCurrentTrack();
            if (isEnabled != canEnable) {
                gotoCurrentTrackItem.setVisible(canEnable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showTotalTime(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Sets the visibility of the menu items that depend on the cache status of the current file.
     */
    private void updateMenuItems() {
        // Without both cache and playlist, the three cache items are hidden, and the menu is
        // rebuilt only if one of them had been visible.
        if (audioCache == null || playlist == null) {
            boolean invalidate = false;
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        boolean invalidate = false;
        String fileName = getCurrentFileUri();
        AudioItem item = playlist.getItem(trackIndex);
        // A remote file is downloadable and not yet cached. Download is shown when it is remote
        // and canDownload allows it, cancel when it is remote and DOWNLOADING, and delete when it
        // is downloadable and cached. The invalidate makes onPrepareOptionsMenu recompute these
        // items under its own rules.
        boolean isRemoteFile = (item != null) && item.isDownloadable() && !audioCache.isAvailable(fileName);

        if (downloadItem != null) {
            boolean visibility = downloadItem.isVisible();
            boolean canDownload = isRemoteFile && canDownload(fileName);
            if (visibility != canDownload) {
                downloadItem.setVisible(canDownload);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visibility = cancelDownloadItem.isVisible();
            boolean isDownloading = isRemoteFile && isDownloading(fileName);
            if (visibility != isDownloading) {
                cancelDownloadItem.setVisible(isDownloading);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean visibility = deleteItem.isVisible();
            boolean enable = (item != null) && item.isDownloadable() && audioCache.isAvailable(getCurrentFileUri());
            if (visibility != enable) {
                deleteItem.setVisible(enable);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void showCurrentTime(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Uses the service's overall state for the same state-to-UI mapping as the STATE_CHANGED
     * handler. In the Playing case, updateSeekBar then recomputes the buttons against whether the
     * service is on this track.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState status = audioService.getState();
            if (status == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                showStatus(cacheState);
            }
            else if (status == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showStatus(CacheItem.CacheState.PAUSED);
            }
            else if (status == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                showStatus(cacheState);
            }
            else if (status == AudioService.PlaybackState.Preparing) {
                startBlinking();
                // Show "Buffering" if the track is not downloaded
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && (audioCache == null || !audioCache.isAvailable(item.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the elapsed text at 0:00; the total time is left as it was.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * Binds the seek bar with the media player and updates the elapsed and total time.
     */
    private void updateSeekBar() {
        // Unlike getSeekBar, this always looks the view up again, so a freshly inflated layout is
        // picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);
            // Live values are used only when the service is prepared and on this track of this
            // playlist; duration and position come from the service in milliseconds. A position of
            // 0 shows 0:00, and a duration of 0 shows 0:00 as total.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                String time = "0:00";
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }
                showCurrentTime(time);
                time = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    time = TimeFormatter.formatMillis(duration);
                }
                showTotalTime(time);
                // Update the seek bar periodically while playing
                if (audioService.isPlaying()) {
                    // Schedules the first progressUpdater run after 1000 ms; from then on it
                    // reposts itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise the stored progress for the shown URI is displayed, or 0 when none is
                // stored. With no cache or item the bar goes to 0 and the elapsed text is left
                // alone.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Show track progress if present
                if ((audioCache != null) && (item != null)) {
                    int progress = audioCache.getProgress(item.uri);
                    String time = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    showCurrentTime(time);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Attach a listener to the progress bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isSamePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                            if (isSamePlaylist && (audioService.currentTrackIndex == trackIndex)) {
                                audioService.seekTo(i);
                            }
                            showCurrentTime(TimeFormatter.formatMillis(i));
                            if (audioCache != null) {
                                audioCache.setProgress(getCurrentFileUri(), i);
                            }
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
            // The pause button is shown only when the service is playing and on this track; a
            // service playing another track leaves the play button visible.
            boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Updates the seek bar and elapsed time every second while the track shown is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // A paused service gets one update and no repost. The bar moves only for this track,
            // but the runnable keeps reposting every 1000 ms while the service plays anything.
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = (isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex));
                if (isCurrentTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        showCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Blinks the elapsed time text by toggling it between visible and invisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                // Each tick flips between VISIBLE and INVISIBLE. INVISIBLE keeps the text's layout
                // space, so the row does not shift while blinking.
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick run by the timer hides the elapsed text and the next one
     * shows it.
     */
    private boolean timeVisible;

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Does nothing until showCurrentTime has looked up timeCurrentText at least once. After
     * starting the timer, the text is forced visible.
     */
    private void startBlinking() {
        if ((blinkController != null) && (timeCurrentText != null)) {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that return true skip the
     * analytics call at the end. Stream, play and a started download-and-play leave the switch
     * with break and reach that shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh notification id and a pending intent built for this playlist and
                        // track go with the download request. Without a bound cache, the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                        int notificationId = IdGenerator.nextId();
                        String title = audioItem.title;
                        PendingIntent pendingIntent = Podcast31247.createDownloadPendingIntent(Podcast31247_Episode.this, playlist, trackIndex, title, notificationId);
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download with no autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // The stream entry forces STREAM whatever the preference, while entry 15 uses the
                // preferred playbackMode.
                PlayMode playMode = PlayMode.STREAM;
                startPlayback(playMode);
                break;
            case 15:
                startPlayback(playbackMode);
                break;
            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // The service is sought to 0 whenever it holds this playlist. The stored progress
                // of the playlist's current item is reset, which need not be the shown one, and
                // the bar is reset only if the shown track is the one playing.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    // Reset immediately in the UI
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Without a bound cache, the delete request is sent as a DELETE intent that starts
                // the cache service.
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31247_activity_title);
        // Inflate the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering for a context menu means a long press on either button or the container
        // opens the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
        if (resourceId == -1) {
            resourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31247");
        }
        // The restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(TRACK_INDEX);
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31247_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the accent color from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyAccentColor(-1);
    }

    /**
     * The header is set in every case, but entries are added only once both cache and playlist are
     * known.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        boolean isRemoteFile = (item != null) && item.isDownloadable() && !audioCache.isAvailable(getCurrentFileUri());
        // Not remote means local, already cached or not downloadable. With no service,
        // isPlayingThisTrack is false, so only play is added and the audioService calls are
        // short-circuited.
        if (!isRemoteFile) {
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            // For a remote, uncached file: the download entries need adsEnabled and canDownload,
            // and cancel appears while the file is queued or downloading. Stream is offered unless
            // the cache shows the file already streaming, downloading, downloaded, playing or
            // paused.
            if (adsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
            if (audioCache != null) {
                cacheState = audioCache.getStatus(getCurrentFileUri());
            }
            boolean isCached = (cacheState == CacheItem.CacheState.STREAMING) || (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                    (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                    (cacheState == CacheItem.CacheState.PLAYING) ||
                    (cacheState == CacheItem.CacheState.PAUSED);
            if (!isCached) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            // isPlayingThisTrack returns true only with a bound service, so the isPlaying and
            // isPaused calls here cannot reach a null audioService.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the bar is past 0, and delete only when the file is in the
        // cache, whichever branch ran above.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
        }
        // If the file is in the cache, show the delete option as well
        if (audioCache != null && audioCache.isAvailable(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The conditional items are kept in fields so later cache or service events can toggle
        // them without the menu being rebuilt by hand.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // Items that get conditionally hidden
        downloadItem = menu.findItem(R.id.download);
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The playlist is replaced only when the manager has one. An index of -1, also the default for
     * a missing extra, keeps the current track shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist localPlaylist = Podcast31247_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null) {
                playlist = localPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFileUri());
                }
                else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Shows the playlist's current track, or explains by toast why there is none.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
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
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    // Reset immediately in the UI
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // The share text starts with the title, adds whichever of author, subtitle and
            // formatted date are present in parentheses, separated by commas in that order, then a
            // space and the URI. For example, a title, an author and a parseable date give "title
            // (author, date) uri"; an unparseable date is left out. Without a playlist the
            // activity title is shared.
            case R.id.share:
                String subject = getTitle().toString();
                String data = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        data = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.subtitle;
                        String pubDate = audioItem.date;
                        boolean haveAuthor = (author != null) && (author.length() > 0);
                        boolean haveSubtitle = (subtitle != null) && (subtitle.length() > 0);
                        boolean havePubDate = (pubDate != null) && (pubDate.length() > 0);
                        if (haveAuthor || haveSubtitle || havePubDate) {
                            data += " (";
                            if (haveAuthor) {
                                data += author;
                                if (haveSubtitle) {
                                    data += ", " + subtitle;
                                }
                                if (havePubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        data += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveSubtitle) {
                                data += subtitle;
                                if (havePubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        data += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    data += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            data += ")";
                        }
                        data += " ";
                        data += audioItem.uri;
                    }
                    subject = data;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            // Sends STOP only while the service holds this playlist.
            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible when the service holds the same playlist, that playlist has a current index, and
        // it differs from the shown one; without playlist or service it is hidden.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Enable the menu item only if the track shown is different from the current track
                gotoCurrentTrackItem.setVisible(sameList && (index != -1) && (index != trackIndex));
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Same rules as updateMenuItems but behind adsEnabled, and cancel also counts QUEUED here.
        // When any condition fails, all three items are hidden.
        if (adsEnabled && (audioCache != null) && (playlist != null)) {
            String fileName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteFile = (item != null) && item.isDownloadable() && !audioCache.isAvailable(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteFile && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteFile && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCache.isAvailable(getCurrentFileUri()));
            }
        }
        else {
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
        // Saved so onCreate can put the same track back after the activity is re-created.
        savedInstanceState.putInt(TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the playlist from the manager if none is set, then shows the saved trackIndex or,
        // failing that, the intent's TRACK_INDEX. The local trackIndex shadows the field.
        if (playlist == null) {
            playlist = Podcast31247_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Reread on every start, so a preference changed on the preferences screen applies on
        // return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds without starting; BIND_AUTO_CREATE creates the service if needed.
        // startAudioService later starts it for real when playback begins.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Initialize cache
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCache != null)) {
            String localCacheFileName = "audio_cache.dat";
            audioCache.selectCache(localCacheFileName);
            audioCache.requestMerge("Podcast31247_cache.dat");
        }
        // onStop unregisters each receiver and sets it to null, so these checks register fresh
        // ones on every start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        // On a first start the service is not connected yet and this does nothing;
        // onServiceConnected then calls updateSeekBar itself.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache save is requested while audioCache still holds the reference, because the
        // lines below clear it.
        AudioCacheService.requestSave(this, audioCache);
        // Both request flags are reset along with the bound flags, so the next onStart binds
        // again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // These views are cleared so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // A color of -1 leaves the control and header backgrounds unchanged. The swatch color goes
        // to applyAccentColor, where -1 means the toolbar theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(swatchColor);
    }
}
