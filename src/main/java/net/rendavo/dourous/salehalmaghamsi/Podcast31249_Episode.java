/*
 * Shows one podcast episode from a shared playlist with play and pause buttons, a seek bar, a
 * status line and download, cancel and delete actions in two menus. onStart takes the playlist
 * from Podcast31249_PlaylistManager, shows the saved or requested track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of this. User actions reach the services by direct calls on the bound instance or,
 * when not yet bound, by startService intents. Service broadcasts come back through the receivers
 * to update the buttons, seek bar, status text and menu items. Most checks compare this playlist
 * with the service's and trackIndex with the service's currentTrackIndex to tell whether the shown
 * episode is the one loaded in the player.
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

public class Podcast31249_Episode
        extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares it; it is used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onStart, onCreate or onNewIntent from the playlist manager, and swapped for the
     * service's own instance in audioConnection when both describe the same playlist, so that the
     * current index read from it follows the player.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate looks it up by the podcast's class name through ResourceLookup; showTrack
     * passes it to ResourceLookup.getName.
     */
    int resourceId = -1;
    /**
     * Index of the episode on screen within playlist; -1 means no episode shown yet. Only
     * showTrack sets it, and only to an index whose item exists. onSaveInstanceState stores it
     * under "Track" so a recreated activity can show the same episode.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private  MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Left false here, so onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareItem = false;
    /**
     * Defaults to STREAM and is replaced in every onStart by the preference value; the play button
     * and the context menu's play entry pass it to startPlayback.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private TextView  timeCurrent;
    private TextView  timeTotal;

    /**
     * Created on the thread that builds the activity; the DELETED handler uses it to restore the
     * status line after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Gates the download entries of both menus. While false, onPrepareOptionsMenu hides download,
     * cancel and delete, and onCreateContextMenu leaves out "download and play" and "download".
     */
    static private boolean downloadEnabled;

    // True if this client is bound to AudioService
    private boolean audioBound;

    // True if we're in the process of binding to AudioService.
    private boolean audioBindPending;

    // The bound AudioService instance
    private AudioService audioService;

    // True if this client is bound to AudioCacheService
    private boolean cacheBound;

    // True if we're in the process of binding to AudioCacheService.
    private boolean cacheBindPending;

    // The bound AudioCacheService instance
    private AudioCacheService cacheService;



    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * checks in onStart stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every tick of blinker to alternate the visibility of the current-time text.
     */
    private boolean blinkVisible;

    /**
     * Last primary color given to onToolbarSwatchReady, painted behind the controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Color applied to the play and pause icons and the time, status, track and date texts;
     * applyTintColor replaces it, and keeps this initial value when the theme yields no color.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Handles taps on the play button, and on the button strip while nothing plays, by starting
     * playback in the preferred mode; the analytics title it then looks up is discarded.
     */
    final class PlayClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View view) {

            startPlayback(playMode);

            getActivityTitleForAnalytics();

        }
    }

    /**
     * Handles taps on the pause button, and on the button strip while playing; pausePlayback only
     * acts when the shown episode is the one loaded in the service.
     */
    final class PauseClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View view) {

            pausePlayback();

        }
    }


    /**
     * One instance of each listener, so setPlayPauseVisibility can switch the button strip between
     * them on every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /** Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's reference; if the reference is empty it returns
        // without setting audioBound, so the activity behaves as unbound.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Refreshes the seek bar at once; updateSeekBar returns early while audioService is
            // null, so it could do nothing before this point.
            updateSeekBar();


            // Reconciles the two playlists. If the service has none or an empty one it gets ours;
            // if both describe the same playlist we adopt the service's object; if they differ,
            // ours replaces the service's only when that one is not Preparing, Playing or Paused.
            // Example: the service holds another podcast in the Paused state, so it keeps that
            // playlist and this screen only displays.
            if (playlist != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp == null || temp.size() == 0) {
                    // The service has no playlist yet, hand it ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service's playlist as belonging to this episode
                    // player; STATE_CHANGED broadcasts from other types are treated as unrelated,
                    // and the null-playlist branch below only adopts a type 2 playlist.
                    audioService.playerType = 2;
                }
                else {
                    // Reusing the service's object keeps later isSamePlaylist checks and the current
                    // index in step with what is actually playing.
                    if (playlist.isSamePlaylist(temp)) {
                        // playlist still the same, use the reference held by the audio service
                        playlist = temp;
                    }
                    else {

                        // The state read here is the one kept on the service's playlist object,
                        // not the service's own state field.
                        if (temp.state == AudioService.PlaybackState.Preparing || temp.state == AudioService.PlaybackState.Playing || temp.state == AudioService.PlaybackState.Paused) {
                            // the service's playlist is in use, leave it alone
                        }
                        else {
                            // update the playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Reruns onPrepareOptionsMenu so the "go to current track" item reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();

                // When the shown episode is the playlist's current one, the service is paused and
                // both sides name the same item, the blink timer is stopped for the paused
                // episode.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem == null) {
                        return;
                    }
                    if (audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else if (playlist == null) {
                // With no playlist of our own, the service's playlist is adopted only if it is
                // non-empty, came from this player type and was tagged with this activity's class
                // name, exactly or by fragment; the screen then jumps to the service's current
                // track.
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast31249_Episode.this.getClass().getName();
                        if (activityClassName.equals(temp.activityClassName) || activityClassName.contains(temp.classNameFragment)) {
                            playlist = temp;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the reference are cleared; audioBindPending keeps its value.
            audioBound = false;
            audioService = null;
        }
    };

    /** Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Unlike the audio connection, cacheBound is set even when the reference turns out
            // empty; the null check below then skips all cache work.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            if (cacheService != null) {
                // Selects the shared cache file first, then asks for the per-podcast file to be
                // merged into it; the cache receiver's LOADED branch reacts to either name.
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31249_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status line can only show cache state once the cache service is
                        // bound, so it is filled in here for the shown episode.
                        updateStatusText(item.uri);

                        // Same test as isPlayingCurrentTrack: when the shown episode is the one
                        // loaded in the player, the seek bar already follows the live position and
                        // the cached progress must not overwrite it.
                        boolean bInSync = false;

                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                bInSync = true;
                            }
                        }

                        if (!bInSync) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Menu visibility depends on cache status, which was unknown until this
                    // binding finished.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to the audio service's local broadcasts about playback state, position, track changes
     * and errors, and mirrors them on the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");

                // The state is applied to the controls only when the broadcast comes from this
                // player type, carries an item, the playlist's current index is the shown track
                // and that item matches. Any other case falls through to the reset below, which
                // treats the broadcast as about some other episode.
                if (playerType == 2 && playlist != null && currentItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (currentItem.isSameAs(playlist.getCurrentItem())) {
                            // valueOf throws if the extra does not name a PlaybackState constant
                            // exactly.
                            AudioService.PlaybackState  newState = AudioService.PlaybackState.valueOf(stateString);

                            setPlayPauseVisibility(newState == AudioService.PlaybackState.Playing);

                            if (newState == AudioService.PlaybackState.Playing) {
                                updateSeekBar();
                                startBlinking();
                                String filename = getCurrentFilename();
                                // Prefers the cache's status for the file and falls back to
                                // PLAYING when the cache is unbound or reports NONE; for example a
                                // cached file shows DOWNLOADED instead of PLAYING.
                                CacheItem.CacheState statusToShow = resolveCacheState(filename, CacheItem.CacheState.PLAYING);
                                setStatusText(statusToShow);
                                updateGoToTrackItem();
                            } else if (newState == AudioService.PlaybackState.Paused) {
                                stopBlinking();
                                setStatusText(CacheItem.CacheState.PAUSED);
                            } else if (newState == AudioService.PlaybackState.Stopped) {
                                resetSeekBar();
                                startBlinking();
                                String filename = getCurrentFilename();
                                CacheItem.CacheState statusToShow = resolveCacheState(filename, CacheItem.CacheState.STOPPED);
                                setStatusText(statusToShow);
                            } else if (newState == AudioService.PlaybackState.Preparing) {
                                startBlinking();
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (audioItem.isRemote()) {
                                            // Buffering is shown only for remote episodes that are
                                            // not in the cache, since cached files play from local
                                            // storage.
                                            if (cacheService == null || !cacheService.isAvailable(audioItem.uri)) {
                                                setStatusMessage(getString(R.string.buffering));
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
                // Reached when the state broadcast is about another episode or player: the screen
                // shows zero progress, the play button and a blinking time.
                resetSeekBar();
                setPlayPauseVisibility(false);
                startBlinking();
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when they name the shown episode's file.
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (isNowPlaying(file)) {
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (findSeekBar() != null) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatMillis(position));

                    }
                    // The position is also saved in the cache, so restoreProgress and
                    // updateSeekBar can show it after the episode is reopened.
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {

                // Follows the player to its new track only while our playlist is the one loaded; a
                // broadcast without an index gives -1.
                int track = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows the file downloader's progress, cancellation and errors; each branch ignores
     * broadcasts whose FROM_URI is empty or names a file other than the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows "x of y" and the progress bar is
                        // scaled through toProgressUnits and hidden once progress reaches the
                        // total; with an unknown total only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int downloadProgressKb = TimeFormatter.toProgressUnits(progressBytes);
                            int totalSizeKb = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSizeKb);
                                downloadProgress.setProgress(downloadProgressKb);
                                // Example: with progress equal to the total in progress units the
                                // bar becomes GONE; any smaller value keeps it VISIBLE.
                                downloadProgress.setVisibility(downloadProgressKb < totalSizeKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // A running download changes which download and cancel items apply.
                        updateMenuItems();
                    }
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);

                        // The download stopped, so its progress bar no longer applies.
                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // A message from the downloader is shown through the error_message
                            // string; without one the generic ERROR label is used.
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the audio cache service's broadcasts about loading, downloading, deleting and
     * status changes for the shown episode's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files chosen in cacheConnection are of interest; loading
                    // either one can change which menu items apply.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast31249_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        updateMenuItems();
                    }
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file already in the cache leave the shown episode
                // available locally.
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        hideDownloadProgress();

                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        // isPlayingCurrentTrack is true only with a bound audio service, so
                        // getPosition is called only then; otherwise -1 means no position to store
                        // and only the status is saved.
                        if (cacheService != null && playlist != null) {
                            // Store the current playback position along with the status if there is one
                            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setProgressAndStatus(uriStr, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uriStr, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

            }

            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion notice stays on screen for 4500 ms; the delayed task then shows
                // live playback state if the shown track is playing or paused, otherwise the cache
                // status, checking the services again because they may have been unbound
                // meanwhile.
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {

                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFilename()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFilename()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independently of the delayed status restore.
                        Toast.makeText(Podcast31249_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }


            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download is shown as CANCELLED and the menus are refreshed so
                // download can be offered again.
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);

                        updateMenuItems();
                    }
                }
            }

            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                // Same handling as the downloader's error branch, but without touching the
                // progress bar.
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under the FILE extra rather than FROM_URI; valueOf
                // throws if STATUS does not name a CacheState constant.
                String uriStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (uriStr != null && uriStr.length() > 0) {
                    if (uriStr.equals(getCurrentFilename())) {
                        String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                            setStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the podcast's title string; several click handlers call it and ignore the result.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31249_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The parent activity class names come from a string array resource.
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs before the base back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu; ids 11 to 19 must match the ids
     * added there. Download and delete use the bound cache service when present and otherwise send
     * an intent to AudioCacheService with the file in FROM_URI, so they still work before binding
     * completes; cancel only works while bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 14: // stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Download-and-play builds a PendingIntent that will play this track once the file is
            // in the cache; a new request id from IdGenerator is used on each call, so earlier
            // pending intents with an equal intent are not reused.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        int requestId = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast31249.createPlayIntent(this, playlist, trackIndex, item2.title, requestId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFilename(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFilename());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFilename(), false);
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFilename());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }
                return true;
            // Stop is sent only while our playlist is the one loaded in the player, so it never
            // stops another podcast.
            case 17: // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 15: // play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            // Rewinds the player to 0, stores 0 as the progress of the playlist's current item and
            // resets the seek bar only when the shown episode is the one playing.
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (findSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");

                    }
                }
                return true;

            // Delete removes the shown episode's cached file; the DELETED broadcast later updates
            // the status and menus.
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFilename());
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFilename());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: inflates the controls into the stub, wires the buttons, restores the
     * track index and applies the theme tint. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31249_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 leaves the id of the inflated layout's root unchanged instead of giving it a new
            // one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is registered for the context menu, so a long press on play, pause or the
        // strip opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton  = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance, as the -1 check shows.
        if (resourceId == -1) {
            resourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31249");
        }

        // A restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it, since trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, the launching intent's TRACK_INDEX picks the episode,
        // and the playlist is reloaded from the manager first.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31249_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }


        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 equals 0xffffffff, so applyTintColor resolves the tint from the toolbar theme.
        applyTintColor(-1);
    }

    /**
     * Builds the long-press menu. With no bound cache service or no playlist it shows only the
     * header. Otherwise one of three cases applies: a remote episode not in the cache gets
     * download, cancel, stream, pause and stop entries; an unbound audio service gets play; any
     * other case gets play, pause and stop by playback state. Rewind is added when the seek bar is
     * past 0 and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(getCurrentFilename())) {

                if (downloadEnabled) {
                    if (canDownload(getCurrentFilename())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFilename())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheState = getCacheState(getCurrentFilename());

                // Stream is offered only when the file is neither streaming, downloading,
                // downloaded, playing nor paused; for example QUEUED or NONE still shows it.
                if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Checked outside the three cases, so a cached file gets delete whichever branch ran.
            if (cacheService.isAvailable(getCurrentFilename())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later code can change
     * their visibility without rebuilding the menu; share stays only when showShareItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references stay null until the menu is first created; every user of them checks
        // for null.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem quickMenuItem = menu.findItem(R.id.share);

            if (quickMenuItem != null) {
                quickMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (quickMenuItem != null) {
                    quickMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    quickMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inf, menu, true);
    }

    /**
     * Loads the content ad into the same container as onCreate when the base class calls for a
     * delayed load.
     */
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
     * Handles a new launch of this activity: adopts the manager's playlist if it has one and shows
     * TRACK_INDEX when given. The local trackIndex hides the field; showTrack sets the field
     * itself.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist temp = Podcast31249_PlaylistManager.getCurrentPlaylist();
            if (temp != null) {
                playlist = temp;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Handles the toolbar menu; download, delete, cancel, rewind and stop mirror the context menu
     * entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current track, or explains by toast that there is none or
            // that no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int n = playlist.getCurrentIndex();
                    if (n != -1) showTrack(n);
                    else
                        Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                return true;
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFilename());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFilename());
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }
                return true;
            }
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFilename(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFilename());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (findSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Shares a line made from the title, then the artist, album and parsed date in
            // parentheses, then the episode uri, wrapped in the listening_to string. Example:
            // title "Ep 1", artist "A", album "B", no date gives "Ep 1 (A, B) " followed by the
            // uri. Without a playlist the activity title is shared.
            case R.id.share:
                String title = getTitle().toString();
                String subject = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String s = audioItem.title;
                        String s1 = audioItem.artist;
                        String s2 = audioItem.album;
                        String s3 = audioItem.date;
                        boolean hasArtist = s1 != null && s1.length() > 0;
                        boolean hasAlbum = s2 != null && s2.length() > 0;
                        boolean hasDate = s3 != null && s3.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            Date date;
                            // Date only, with abbreviated month and weekday names.
                            int i = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL;
                            s += " (";
                            if (hasArtist) {
                                s = s + s1;
                                if (hasAlbum) {
                                    s = s + ", " + s2;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(s3);
                                    if (date != null) {
                                        s = s + ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), i);
                                    }
                                }
                            } else if (hasAlbum) {
                                s = s + s2;
                                if (hasDate) {
                                    date = DateParser.parse(s3);
                                    if (date != null) {
                                        s = s + ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), i);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(s3);
                                if (date != null) {
                                    s = s + android.text.format.DateUtils.formatDateTime(this, date.getTime(), i);
                                }
                            }
                            s += ")";
                        }
                        subject = s + " ";
                        subject = subject + audioItem.uri;
                    }

                    // With a playlist, the built subject replaces the activity title as the shared
                    // text.
                    title = subject;
                }

                // Get the Android provided share intent
                intent = new Intent(Intent.ACTION_SEND);
                // Set the MIME type
                intent.setType("text/plain");
                // Pass in the text to share
                String strText = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, strText);
                // Fire the new intent and let the other App handle it
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * The goto item is shown only while our playlist is loaded in the player and its current track
     * is another episode. Download items are shown only when downloads are enabled, the cache is
     * bound and the episode is remote and not cached; download then needs canDownload, cancel
     * needs a queued or running download, and delete needs the file in the cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistIsLoaded && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }


        if (downloadEnabled && cacheService != null && playlist != null) {

            // It's assumed the playlist is loaded as well

            String filename = getCurrentFilename();

            AudioItem item = playlist.getItem(trackIndex);
            boolean included = item != null && item.isRemote() && !cacheService.isAvailable(filename);

            if (downloadItem != null) {
                // Although it can be addressed here, it also needs to be addressed when these item actions are complete
                // To refresh the menu
                downloadItem.setVisible(included && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(included && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isAvailable(getCurrentFilename()));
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

    /**
     * Only the base class restores state; the track index is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle out) {
        // The key "Track" must match the one onCreate reads back.
        super.onSaveInstanceState(out);

        out.putInt("Track", trackIndex);
    }

    /**
     * Runs in this order: choose the playlist and show the track, read the play mode, bind both
     * services, register the receivers, refresh the seek bar. Binding is skipped while bound or
     * pending, so repeated starts do not bind twice.
     */
    @Override
    public void onStart(){
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31249_PlaylistManager.getCurrentPlaylist();
        }

        // A track kept from before, for example after onStop, is shown again; otherwise the
        // intent's TRACK_INDEX is used when present.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is passed when binding, the same value set on the service's playerType
            // elsewhere.
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // Already bound, for example when the bind outlived a stop, so only the cache files
            // are selected again.
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31249_cache.dat");
            }
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent within this app's process
        // arrive.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");

            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter2);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");

            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter3);
            }
        }

        // Does nothing until the audio service is bound; the connection callback calls it again
        // then.
        updateSeekBar();
    }


    @Override
    public void onStop() {
        super.onStop();



        // Saving comes before the unbinding below, which sets cacheService to null.
        AudioCacheService.requestSave(this, cacheService);

        // Resetting the pending flags lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }




        // The receivers are set back to null so onStart registers fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so later code looks the views up again; a null seekBar also ends the
        // progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set this layout before onCreate looks up views.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A primary color of -1 leaves the backgrounds unchanged; the dark color always goes to
     * applyTintColor, which treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {

        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(primaryColorDark);
    }

    /**
     * Returns 0 when there is no seek bar; startPlayback sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        int seekPos = 0;

        if (findSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }

        return seekPos;
    }

    /**
     * Looks the view up only while the cached reference is null.
     */
    private SeekBar findSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Example: unbound cache gives the fallback; a NONE status also gives the fallback; DOWNLOADED
     * stays DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) {
        CacheItem.CacheState statusToShow = fallback;
        if (cacheService != null) {
            statusToShow = cacheService.getStatus(filename);
        }
        if (statusToShow == CacheItem.CacheState.NONE) {
            statusToShow = fallback;
        }
        return statusToShow;
    }

    /**
     * For -1 (0xffffffff) the color comes from the toolbar theme attribute and is stored only if
     * the attribute resolves to nonzero; any other value is stored as given. The stored value is
     * then applied to the icons and texts.
     */
    private void applyTintColor(int tintColor) {

        if (tintColor == 0xffffffff) {
            tintColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (tintColor != 0) {
                tintColor = ThemeUtils.createThemedContext(this, tintColor);
                tintColor = ThemeUtils.resolveColor(tintColor);

                this.tintColor = tintColor ;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }

    }

    /**
     * Starts the service with the intent so its action runs, then binds through the same intent if
     * not yet bound; when bound it only refreshes the seek bar. Example: the first play before
     * binding finishes both starts and binds.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Does nothing unless the shown index is valid. Local files play at the seek bar position;
     * live streams and non-downloadable items do nothing. A remote file plays from the cache when
     * it is there, streams in STREAM mode, and otherwise starts a download with playback
     * afterwards. Without a bound cache service remote files only get an error toast.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands our playlist to the service before playing, replacing whatever it held, so
                // the TRACK_INDEX sent below refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {

                // Local files play directly from the seek bar position. That position
                // is also stored as the item's progress.
                if (item.isLocalFile()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPos);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else if (item.isLiveStream() || !item.isDownloadable()) {
                    // nothing to play
                } else {

                    if (cacheService != null) {
                        if (cacheService.isAvailable(item.uri)) {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPos);

                            cacheService.setProgress(item.uri, seekPos);

                            // The status becomes STREAMING instead of PLAYING if the player
                            // already holds this episode's file and is streaming it.
                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            if (audioService != null) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (isNowPlaying(currentItem.uri)) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                }
                            }
                            setStatusText(state);
                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPos);
                            // cacheService cannot be null here: this branch lies inside the check
                            // at the start of the remote case.
                            cacheService.setProgress(item.uri, seekPos);

                            // The status becomes PLAYING instead of STREAMING if the player
                            // already holds this file and plays it locally.
                            CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                            if (audioService != null) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (isNowPlaying(currentItem.uri)) {
                                    if (audioService.isLocalPlayback()) {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                            }
                            setStatusText(state);

                            startAndBind(intent);
                        } else {
                            // When a download is already queued, running, done or playing,
                            // canDownload is false and nothing happens.
                            if (canDownload(item.uri)) {
                                String filename = item.uri;
                                if (filename != null && filename.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The seek position is saved first so playback can resume
                                        // there once the download ends.
                                        cacheService.setProgress(item.uri, getSeekPosition());

                                        boolean bStarted = cacheService.download(filename, true);
                                        if (!bStarted) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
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
     * Exactly one of play and pause is visible, and the button strip gets the listener that
     * matches the visible button.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE:View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE:View.VISIBLE);
        }
    }

    /**
     * False when the cache is unbound or the file is queued, downloading, downloaded or playing;
     * for example PAUSED, NONE or ERROR allow a new download.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(fileUrl);

        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Displays the episode at the index and makes it the current one. An index without an item
     * changes nothing. After filling the title, "x of y" count, relative date, description and
     * artist views, it refreshes the status, progress, duration, menu items and playback controls.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateStr = item.date;
                String dateString = "";
                if (dateStr != null && dateStr.length() > 0) {
                    Date date = DateParser.parse(dateStr);
                    Date today = new Date();

                    if (date != null) {
                        // Example: a date three days back shows as an abbreviated relative span; a
                        // date that does not parse is shown as the raw string.
                        dateString = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = dateStr;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // Show "x of y" if we're not in single track mode
                if (this.trackIndex != -1 && playlist != null) {
                    // Example: index 0 in a playlist of 12 gives "1 of 12" through the x_of_y
                    // string.
                    String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // Show date string if we have one
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView description_text = (TextView) findViewById(R.id.description_text);
                if (description_text != null) {
                    description_text.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist is the empty string, so the else branch below hides the heading, line
                // and text.
                String artist = "";

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatusText(item.uri);
                // The progress bar stays only while the cache reports DOWNLOADING for this file.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);

                // The duration is in seconds and the seek bar counts milliseconds; for example 90
                // gives a maximum of 90000.
                if (item.duration > 0) {
                    // Put total duration
                    setTimeTotal(TimeFormatter.formatSeconds(item.duration));
                    if (findSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToTrackItem();

                updateMenuItems();

                // Brings the buttons and status in line with the player at once instead of waiting
                // for the next broadcast.
                syncPlaybackState();

                String title2 = getActivityTitleForAnalytics();
                title2 = "Podcast (" + ResourceLookup.getName(this, resourceId) + ")";
            }
        }
    }

    /**
     * Compares only the playlists; the shown track may still differ from the one playing.
     */
    private boolean isPlaylistActive() {
        // Checks that the current playlist reference is the same one being used by the audio service
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Unlike isQueuedOrDownloading, a queued file does not count.
     */
    private boolean isDownloading(String mediaFile) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getStatus(mediaFile) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(filename);

        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when our playlist is loaded and the player's track is the shown one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares with the shown episode's file, not with what the service plays; null or empty names
     * give false.
     */
    private boolean isNowPlaying(String filename) {
        boolean isPlaying = false;
        if (filename != null && filename.length() > 0) {
            String playingNow = getCurrentFilename();

            isPlaying = filename.equals(playingNow);
        }

        return isPlaying;
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String filename) {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Records PAUSED in the cache before asking the service to pause, and only when the shown
     * episode is the player's current track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
            if (playlistIsLoaded && isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFilename(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Shows free text, for example buffering or download progress, instead of a CacheState label.
     */
    private void setStatusMessage(String message) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns "" when no episode is shown; the receivers reject empty uris before comparing, so ""
     * matches no broadcast.
     */
    private String getCurrentFilename() {

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }


    /**
     * Does nothing until the cache service is bound; cacheConnection calls it then.
     */
    private void updateStatusText(String filename) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(filename);
            setStatusText(state);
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
     * Only positive stored progress is applied; 0 leaves the seek bar and time as they are.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int progressSeconds = cacheService.getProgress(filename);
            if (progressSeconds > 0) {
                if (findSeekBar() != null) {
                    seekBar.setProgress(progressSeconds);
                    setTimeCurrent(TimeFormatter.formatMillis(progressSeconds));
                }
            }
        }
    }

    /**
     * Changes the goto item's visibility and invalidates the menu only when the value actually
     * changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean isVisible = goToTrackItem.isVisible();
            boolean isNewOptionAvailable = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != isNewOptionAvailable) {
                goToTrackItem.setVisible(isNewOptionAvailable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeTotal(String str) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(str);
        }
    }

    /**
     * Applies the download, cancel and delete rules from onPrepareOptionsMenu directly to the kept
     * items and invalidates only if one changed. It does not test downloadEnabled, but the
     * invalidation reruns onPrepareOptionsMenu, which does; the cancel item here requires
     * DOWNLOADING, not also QUEUED.
     */
    private void updateMenuItems() {

        if (cacheService != null && playlist != null) {

            // It's assumed the playlist is loaded as well

            String filename = getCurrentFilename();

            boolean bInvalidateOptions = false;

            AudioItem item = playlist.getItem(trackIndex);
            boolean included = item != null && item.isRemote() && !cacheService.isAvailable(filename);

            if (downloadItem != null) {
                // Although it can be addressed here, it also needs to be addressed when these item actions are complete
                // To refresh the menu
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = included && canDownload(filename);

                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }

            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = included && isDownloading(filename);

                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = cacheService.isAvailable(getCurrentFilename());

                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }
            }


            if (bInvalidateOptions) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a bound cache or a playlist all three items are hidden.
            boolean bInvalidateOptions = false;

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = false;

                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = false;

                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = false;

                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    bInvalidateOptions = true;
                }
            }

            if (bInvalidateOptions) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Also caches the view that startBlinking and the blink task need, so blinking has no effect
     * before this runs once.
     */
    private void setTimeCurrent(String str) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(str);
        }
    }

    /**
     * Applies the player's current state to the screen the way the STATE_CHANGED handler does, but
     * without checking that the player holds the shown episode; it does nothing while unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {

            setPlayPauseVisibility(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                startBlinking();

                String filename = getCurrentFilename();
                CacheItem.CacheState statusToShow = CacheItem.CacheState.PLAYING;
                statusToShow = resolveCacheState(filename, statusToShow);
                setStatusText(statusToShow);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();

                String filename = getCurrentFilename();

                CacheItem.CacheState statusToShow = CacheItem.CacheState.STOPPED;
                statusToShow = resolveCacheState(filename, statusToShow);

                setStatusText(statusToShow);

            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (cacheService == null || !cacheService.isAvailable(audioItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows zero progress on the bar and "0:00" as the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Looks the seek bar up again on every call and returns while unbound. If the player is
     * prepared and holds the shown episode, the bar follows the live duration and position and a
     * one-second refresh starts while playing; otherwise the cached progress is shown. It then
     * installs the drag listener and sets the buttons.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean bInSync = false;

        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            bInSync = true;
        }

        if (audioService.isPrepared() && bInSync) {

            // The live duration replaces the item-based maximum set in showTrack.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();

            if (position > 0) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0) {
                setTimeTotal(TimeFormatter.formatMillis(duration));
            } else {
                setTimeTotal("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the progressUpdater loop.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {

            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags move the player only when it holds the shown episode; the time text and
                // cached progress still update, and only while the audio service is bound.
                if (fromUser) {
                    if (audioService != null) {
                        boolean bInSync = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            bInSync = true;
                        }

                        if (bInSync) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFilename(), progress);
                        }
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the player is playing the shown episode.
        setPlayPauseVisibility(audioService.isPlaying() && bInSync);
    }

    /**
     * Refreshes the seek bar and time once a second while the player holds the shown episode; it
     * posts itself again only while playing, so pausing, stopping, unbinding or clearing seekBar
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean bInSync = false;

                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        bInSync = true;
                    }

                    if (bInSync) {
                        int position = audioService.getPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                    if (audioService != null && audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible; nothing changes while
     * that view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {

                    if (timeCurrent != null) {
                        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });


    /**
     * Stops the timer only; the time text keeps whichever visibility the last tick gave it.
     */
    private void stopBlinking() {

        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The timer starts only once the current-time view has been looked up; the view is made
     * visible at once.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
}
