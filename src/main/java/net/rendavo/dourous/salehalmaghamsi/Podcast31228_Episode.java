/*
 * Runs the screen for a single podcast episode. It shows one item of a shared playlist, plays it
 * through a bound playback service, and downloads, deletes or resumes it through a bound audio
 * cache service. onStart loads the playlist, picks the track from saved state or the launching
 * intent, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers. The playlist, trackIndex and the two
 * service references are shared by every handler, which test them for null because the services
 * connect asynchronously. The receivers only act on broadcasts about the displayed track's uri or
 * playlist position.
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

public class Podcast31228_Episode extends AndromoActivity {

    /**
     * Item ids for the context menu on the play, pause and button-container views.
     * onCreateContextMenu adds them and onContextItemSelected switches on them. An id that
     * collided with one the superclass handles would be caught by the switch before reaching the
     * default branch.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_STREAM_REPEAT = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND_TO_BEGINNING = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this screen. It gates the two download entries
     * of the context menu and all three download, cancel and delete options items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
    /**
     * Static helper that isParentReachable asks whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Service references stay null until the matching ServiceConnection callback fires. They are
     * reset to null on disconnect and in onStop, so every use below is preceded by a null test.
     */
    private AudioService playbackService;
    private AudioCacheService downloadService;

    /**
     * The "bound" flags are set in the connection callbacks. The "requested" flags are set as soon
     * as bindService is called. They stop a second bind request in the gap before the asynchronous
     * callback arrives, and onStop clears both pairs so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean downloadServiceBound;
    private boolean bindingRequested;
    private boolean downloadServiceBindingRequested;

    /**
     * Receivers are created and registered in onStart only while null. onStop unregisters them and
     * sets them back to null, so each visible period registers exactly one of each.
     */
    private AudioServiceReceiver playbackReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    /**
     * Index of the displayed item in playlist, or -1 when nothing is shown. Only showTrack changes
     * it, and only for an index whose item exists. It is saved under the key "Track" across
     * recreation.
     */
    private int trackIndex = -1;

    private ProgressBar downloadProgress;

    private TextView statusTextView;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private boolean shareEnabled = false;
    /**
     * The preferred way to play remote items. It is re-read from preferences in every onStart, so
     * this initial STREAM only applies before the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created when the activity object is built, on the thread that builds it. It is used to post
     * the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * These are cached from the inflated options menu in onCreateOptionsMenu and stay null until
     * then, which is why updateMenuItems and updateGotoTrackItem check each one before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Starts as -1 and is filled in onCreate from a resource lookup. showTrack passes it back to
     * ResourceLookup.
     */
    int requestCode = -1;

    private int mColorPrimary;
    /**
     * Starting text and icon color. applyControlColor replaces it with the toolbar theme color or
     * the swatch text color.
     */
    private int mColorText = -536870913;

    /**
     * Tap on the play button or on the button container while not playing. It plays the displayed
     * track in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Tap on the pause button or on the container while playing. pausePlayback ignores it unless
     * the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Runs when the playback service binding completes. It reconciles the playlist this screen
     * holds with the one the service holds, then lays out the seek bar.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference that can be empty. When it is, the method returns and
            // serviceBound stays false.
            playbackService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if(playbackService == null)
                return;
            serviceBound = true;
            // setupSeekBar needs playbackService set, which is why it runs only now. When called
            // from onStart before the connection, it did nothing.
            setupSeekBar();

            // When this screen already has a playlist, it decides who owns playback. If the
            // service holds the same playlist, the service's object is adopted so the current
            // index and state come from it. If the service holds a different playlist that is not
            // preparing, playing or paused, or holds none, this screen's playlist is handed over.
            // A busy foreign playlist is left alone.
            if (playlist != null) {
                Playlist svcPlaylist = playbackService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                    }
                    else if ((svcPlaylist.state != AudioService.PlaybackState.Preparing)
                            && (svcPlaylist.state != AudioService.PlaybackState.Playing)
                            && (svcPlaylist.state != AudioService.PlaybackState.Paused)) {
                        playbackService.setPlaylist(playlist);
                        // Player type 2 is the value this class stamps on every PLAY and START
                        // intent. It is also the value AudioServiceReceiver requires before it
                        // updates the UI from a state broadcast.
                        playbackService.playerType = 2;
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // If the service is paused on the displayed item, this calls stopTimeAnimation,
                // which starts the blink timer so the current time flashes while paused.
                if ((playbackService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (playbackService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isSameAs(playbackService.getCurrentItem()))) {
                        stopTimeAnimation();
                    }
                }
                return;
            }

            // No playlist yet: adopt the service's playlist if it belongs to this podcast
            Playlist svcPlaylist = playbackService.getPlaylist();
            if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (playbackService.getPlayerType() == 2)) {
                String className = Podcast31228_Episode.this.getClass().getName();
                if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.classNameFragment)) {
                    playlist = svcPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            playbackService = null;
        }
    };

    /**
     * Runs when the audio cache service binding completes. It selects the cache files, then
     * refreshes the status text, saved position and menu for the displayed track.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            downloadServiceBound = true;

            if(downloadService != null) {
                // The shared cache file is selected first, then a merge of this podcast's own
                // cache file is requested. onStart repeats the same pair when the service is
                // already bound.
                downloadService.selectCache("audio_cache.dat");
                downloadService.requestMerge("Podcast31228_cache.dat");

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // While the service is on this track, the seek updater owns the bar. Saved
                        // progress is therefore only restored when it is not.
                        if (!isCurrentTrackPlaying()) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadServiceBound = false;
            downloadService = null;
        }
    };

    // Blinks the current time display
    private BlinkTimer timeAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    private boolean statusBlinkVisible;

    /**
     * A once-per-second poll of the playback position. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop and setupSeekBar starts it again. The bar is
     * only moved when the service is on this playlist and track. A position of 0 or less shows
     * "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if ((playbackService != null) && (playbackService.isPlaying() || playbackService.isPaused())) {
                    boolean currentTrack = isServicePlayingPlaylist() && (playbackService.currentTrackIndex == trackIndex);
                    if (currentTrack) {
                        int position = playbackService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lazy lookup, because onStop clears the cached field and the view may be needed again after
     * the next start.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's own state for the uri over the caller's default. For example, a
     * uri reported as STREAMING returns STREAMING. A uri reported as NONE, or any uri while the
     * service is unbound, returns the default, such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status;
        if (downloadService != null) {
            status = downloadService.getStatus(uri);
        } else {
            status = CacheItem.CacheState.NONE;
        }

        if (status != CacheItem.CacheState.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * A color of -1 means "resolve from the toolbar theme". If the theme attribute resolves to 0,
     * the previous mColorText is kept. The chosen color then tints the play and pause icons with
     * SRC_IN, which keeps their shape but replaces their color, and recolors five text views. Any
     * view not found is skipped.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                mColorText = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            mColorText = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mColorText, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mColorText, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(mColorText);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(mColorText);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(mColorText);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(mColorText);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(mColorText);
        }
    }

    /**
     * startService runs first so the service keeps running after this screen unbinds. The bind
     * happens only once. When already bound, the seek bar is refreshed immediately; otherwise
     * onServiceConnected does it.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            bindingRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Skips ids already in the menu, so calling this twice for the same entry adds it once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status text, and every other state shows its own label. The view
     * is looked up lazily because onStop clears the cached field.
     */
    private void setCacheStatus(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            if ((status != CacheItem.CacheState.STOPPED) && (status != CacheItem.CacheState.READY)) {
                statusTextView.setText(status.getLabel(this));
            } else {
                statusTextView.setText("");
            }
        }
    }

    /**
     * If the playback service is on this track, its playback position is saved with the status.
     * Otherwise the position is -1 and only the status is stored. Nothing is saved without a uri,
     * cache service or playlist.
     */
    private void saveCacheStatus(String uri, CacheItem.CacheState status) {
        if ((uri != null) && (downloadService != null) && (playlist != null)) {
            int position;
            if (isCurrentTrackPlaying()) {
                position = playbackService.getPosition();
            } else {
                position = -1;
            }
            // Example: while the service is on this track at 42000, both the position and
            // DOWNLOADED are stored. On any other track, only the status is stored.
            if (position != -1) {
                downloadService.setProgressAndStatus(uri, position, status);
                return;
            }
            downloadService.setStatus(uri, status);
        }
    }

    /**
     * Maps a playback state from a broadcast onto the controls. updatePlaybackUI applies the same
     * mapping using the state read directly from the service. Playing and Stopped call
     * startTimeAnimation, which stops blinking and shows the time. Paused calls stopTimeAnimation,
     * which starts blinking.
     */
    private void onPlayerStateChanged(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeAnimation();
            // Playing prefers the cache's specific state, such as STREAMING, and falls back to
            // PLAYING only when the cache reports NONE.
            setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeAnimation();
            setCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeAnimation();
            setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            // "Buffering" is shown only for remote items that have no cached copy, or when the
            // cache service is unbound and availability cannot be checked.
            startTimeAnimation();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && (audioItem.isRemote())
                        && ((downloadService == null) || (!downloadService.isAvailable(audioItem.uri)))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Chooses how to play the displayed track. Local files play directly. For remote, non-live,
     * downloadable items: a cached copy plays, STREAM mode streams, and any other mode starts a
     * download if canDownload allows. Live and non-downloadable remote items get no action.
     * Without a bound cache service, only a toast is shown.
     */
    private void playTrack(PlayMode mode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // The service receives this playlist and player type before the PLAY intent, so the
            // index sent in the intent refers to the same list the service plays.
            if (playbackService != null) {
                playbackService.setPlaylist(playlist);
                playbackService.playerType = 2;
                playbackService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null)
                return;

            if (!audioItem.isLocalFile()) {
                if ((!audioItem.isLiveStream()) && (audioItem.isDownloadable())) {
                    if (downloadService != null) {
                        if (downloadService.isAvailable(audioItem.uri)) {
                            // Cached copy path. The intent carries the track index, player type 2
                            // and the seek bar position in milliseconds. That position is also
                            // saved as the item's cache progress.
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                            downloadService.setProgress(audioItem.uri, seekPosition);
                            // The status reads STREAMING only when the service's current item is
                            // this uri and it is still streaming; otherwise it reads PLAYING.
                            boolean currentFile = (playbackService != null) && (isCurrentFile(playbackService.getCurrentItem().uri));
                            setCacheStatus(((currentFile) && (playbackService.isStreaming())) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindAudio(intent);
                            return;
                        }

                        // Stream path. The status label is inverted compared to the cached case:
                        // PLAYING only if the service already plays this file locally, otherwise
                        // STREAMING.
                        if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                            downloadService.setProgress(audioItem.uri, seekPosition);
                            boolean currentFile = (playbackService != null) && (isCurrentFile(playbackService.getCurrentItem().uri));
                            setCacheStatus(((currentFile) && (playbackService.isLocalPlayback())) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindAudio(intent);
                            return;
                        }

                        // Download path, used when playMode is not STREAM. It needs a non-empty
                        // uri and available external storage. The seek position is stored as
                        // progress before download is called. A false result or missing storage
                        // shows a toast, and an empty uri does nothing.
                        if (canDownload(audioItem.uri)) {
                            String uri = audioItem.uri;
                            if ((uri != null) && (uri.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    downloadService.setProgress(audioItem.uri, getSeekPosition());
                                    boolean result = downloadService.download(uri, true);
                                    if (!result) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Local files skip every cache check. Progress is stored only if the cache service
                // happens to be bound.
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                if (downloadService != null) {
                    downloadService.setProgress(audioItem.uri, seekPosition);
                }
                setCacheStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            }
        }
    }

    /**
     * Swaps which button is visible. It also points taps on the whole container at pause while
     * playing and at play otherwise, so the container always performs the action of the visible
     * button.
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

    /**
     * Returns false while the cache service is unbound, or when the uri is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Every other state, including NONE, permits a download.
     */
    private boolean canDownload(String uri) {
        if (downloadService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = downloadService.getStatus(uri);
        return (cacheState != CacheItem.CacheState.QUEUED)
                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                && (cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills every detail view for the item at position. An index with no item changes nothing, not
     * even trackIndex. After the text, it refreshes cache status, saved progress, the seek bar
     * range, the menus and the play controls for the new track.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;
                String title = item.title;
                String description = item.description;
                String publishedDate = "";
                // A parseable date becomes an abbreviated span relative to now, to the nearest
                // minute. An unparseable date is shown as the raw string, and an empty or null
                // date hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        publishedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishedDate = item.date;
                    }
                }
                // artist is always empty here, so the branch further down hides the artist
                // heading, line and text.
                String artist = "";
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackString = "";
                if ((trackIndex != -1) && (playlist != null)) {
                    // The resource is formatted with a one-based position. For example, trackIndex
                    // 0 in a 12-item playlist passes 1 and 12.
                    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);

                if ((publishedDate != null) && (publishedDate.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(publishedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if(descriptionText != null) {
                    String listItem;
                    if (description != null) {
                        listItem = description;
                    } else {
                        listItem = getString(R.string.no_description);
                    }
                    descriptionText.setText(listItem);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                updateCacheStatus(item.uri);
                // The download bar is hidden unless this item is currently DOWNLOADING, so a bar
                // left from another track does not linger.
                if(getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                restoreProgress(item.uri);
                // The duration is in seconds while the seek bar works in milliseconds. For
                // example, 95 seconds sets the bar's max to 95000. A duration of 0 or less leaves
                // the previous max and total time in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                updatePlaybackUI();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, requestCode)).append(")");
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its playback state and whichever
     * track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return ((playbackService != null) && (playlist != null) && playlist.isSamePlaylist(playbackService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        if (downloadService == null) {
            return false;
        }
        return downloadService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the displayed one. It does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * True only for QUEUED or DOWNLOADING. An unbound cache service counts as false.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (downloadService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = downloadService.getStatus(uri);
        return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The service is on this playlist and its track index equals the displayed one. Paused or
     * stopped still counts, because the actual playing state is not checked.
     */
    private boolean isCurrentTrackPlaying() {
        return ((playbackService != null) && (playlist != null) && (playlist.isSamePlaylist(playbackService.getPlaylist())) && (playbackService.currentTrackIndex == trackIndex));
    }

    /**
     * A null or empty uri never matches, even when nothing is displayed.
     */
    private boolean isCurrentFile(String uri) {
        boolean retVal = ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()));
        return retVal;
    }

    /**
     * Reports NONE while the cache service is unbound, so callers cannot tell "unbound" apart from
     * "not cached".
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (downloadService != null) {
            return downloadService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent is sent. Nothing happens unless the
     * service is on the displayed track.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (downloadService != null) {
                downloadService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the bar position in milliseconds, or 0 if the bar cannot be found. The play paths
     * send this value as the seek target.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every uri
     * comparison in the receivers depends on this.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, leaving the status text as it was.
     */
    private void updateCacheStatus(String uri) {
        if (downloadService != null) {
            setCacheStatus(downloadService.getStatus(uri));
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the bar. A saved 0, or none, leaves the bar at its
     * current value.
     */
    private void restoreProgress(String uri) {
        if (downloadService != null) {
            int position = downloadService.getProgress(uri);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * The "go to current track" item is shown when the service plays this playlist but the
     * playlist's current index differs from the displayed track. The menu is only invalidated when
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if ((playbackService != null) && (trackIndex != -1) && isServicePlayingPlaylist() && (!isCurrentTrack())) {
                newVisible = true;
            }
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    /**
     * Flips the download, cancel and delete items to match the current cache state and invalidates
     * the menu once if any of them changed. Unlike onPrepareOptionsMenu, it ignores
     * downloadEnabled and shows cancel only for DOWNLOADING. The rules there apply each time the
     * menu is prepared.
     */
    private void updateMenuItems() {
        boolean requestInvalidation = false;
        if((downloadService == null) || (playlist == null)) {
            if((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                requestInvalidation = true;
            }
            if((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestInvalidation = true;
            }
            if((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                requestInvalidation = true;
            }
        }
        else {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A network item is remote and not yet available in the cache. Download and cancel
            // apply only to such items.
            boolean isNetworkItem = (audioItem != null) && audioItem.isRemote() && (!downloadService.isAvailable(uri));
            if(downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newVisible = ((isNetworkItem) && (canDownload(uri)));
                if(isVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    requestInvalidation = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newVisible = ((isNetworkItem) && (isDownloading(uri)));
                if(isVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    requestInvalidation = true;
                }
            }

            if(deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete is offered for any downloadable item that already has a cached copy.
                boolean newVisible = ((audioItem != null) && audioItem.isDownloadable() && (downloadService.isAvailable(getCurrentUri())));
                if(isVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    requestInvalidation = true;
                }
            }
        }

        if (requestInvalidation) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Pulls the current state straight from the service instead of waiting for a broadcast.
     * showTrack uses it so a newly displayed track gets controls that match the service right
     * away.
     */
    private void updatePlaybackUI() {
        if(playbackService != null) {
            updatePlayPauseButtons(playbackService.isPlaying());

            AudioService.PlaybackState playerState = playbackService.getState();
            if (playerState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startTimeAnimation();
                CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                setCacheStatus(state);
            }
            else if (playerState == AudioService.PlaybackState.Paused) {
                stopTimeAnimation();
                setCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (playerState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTimeAnimation();
                CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                setCacheStatus(state);
            }
            else if (playerState == AudioService.PlaybackState.Preparing) {
                startTimeAnimation();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isRemote())
                            && ((downloadService == null) || (!downloadService.isAvailable(audioItem.uri)))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * getSeekBar is called for its side effect of filling the seekBar field.
     */
    private void resetProgress() {
        getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, because onStop clears the field. If the service is prepared
     * on this exact track, the bar takes the service's duration and position and the one-second
     * updater starts while playing. Otherwise it shows the cached progress for the displayed item.
     * The listener is reinstalled on every call.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null)&&(playbackService != null)) {
            boolean validPlaylist = (playlist != null) && playlist.isSamePlaylist(playbackService.getPlaylist());
            boolean currentTrack = validPlaylist && (playbackService.currentTrackIndex == trackIndex);
            if (playbackService.isPrepared() && currentTrack) {
                seekBar.setMax(playbackService.getDuration());
                int seekTo = playbackService.getPosition();

                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatMillis(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of 0 or less shows "0:00" as the total instead of formatting it.
                int totalTime = playbackService.getDuration();
                String totalTimeString;
                if (totalTime > 0) {
                    totalTimeString = TimeFormatter.formatMillis(totalTime);
                } else {
                    totalTimeString = "0:00";
                }
                setTotalTime(totalTimeString);
                if (playbackService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if ((downloadService != null) && (audioItem != null)) {
                    int progress = downloadService.getProgress(audioItem.uri);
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

            // Only drags by the user are handled. The service is told to seek only when it is on
            // this track, but the progress is always saved to the cache, so a later play starts
            // from the dragged point via getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (playbackService != null)) {
                        boolean validPlaylist = (playlist != null) && playlist.isSamePlaylist(playbackService.getPlaylist());
                        boolean currentTrack = validPlaylist && (playbackService.currentTrackIndex == trackIndex);
                        if (currentTrack) {
                            playbackService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (downloadService != null) {
                            downloadService.setProgress(getCurrentUri(), progress);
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
            // Pause is shown only when the service is playing this exact track. Playback of any
            // other track leaves the play button visible.
            updatePlayPauseButtons(playbackService.isPlaying() && currentTrack);
        }
    }

    /**
     * Starts the blink timer, so the current time flashes. The Paused branches call this.
     */
    private void stopTimeAnimation() {
        if (timeAnimator != null) {
            timeAnimator.start();
        }
    }

    /**
     * Stops the blink timer and forces the time visible. It does nothing until setCurrentTime has
     * looked up timeCurrentView.
     */
    private void startTimeAnimation() {
        if ((timeAnimator != null) && (timeCurrentView != null)) {
            timeAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31228_activity_title);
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
     * The list of screens that count as this screen's parent comes from an array resource.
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
        // Delegates the decision to the shared static helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is requested before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Runs the chosen context menu action against the displayed track. Most cases return directly.
     * The two play cases, and download-and-play when a track exists, break to the shared tail at
     * the end instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY_NOW: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int notificationId = IdGenerator.nextId();
                        // The PendingIntent is built with a fresh notification id so each
                        // download-and-play has its own completion action. If the cache service is
                        // unbound, a DOWNLOAD intent carries the same request with AUTOPLAY set.
                        PendingIntent onDownload = Podcast31228.getDownloadAutoplayCompleteIntent(this, playlist, trackIndex, audioItem.title, notificationId);
                        if(downloadService != null)
                            downloadService.startDownload(getCurrentUri(), false, true, onDownload);
                        else {
                            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", onDownload);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ITEM_DOWNLOAD: {
                if (downloadService != null) {
                    downloadService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case CONTEXT_MENU_ITEM_DOWNLOAD_CANCEL: {
                if (downloadService != null) {
                    downloadService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case CONTEXT_MENU_ITEM_PLAY_STREAM: {
                // PLAY_STREAM always streams. PLAY_STREAM_REPEAT, labelled "play", uses the
                // preferred playMode, which may download instead.
                playTrack(PlayMode.STREAM);
                break;
            }
            case CONTEXT_MENU_ITEM_PLAY_STREAM_REPEAT: {
                playTrack(playMode);
                break;
            }

            case CONTEXT_MENU_ITEM_PAUSE: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                return true;
            }

            case CONTEXT_MENU_ITEM_STOP: {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which can differ from the displayed one. The bar is only reset when the service is
            // on the displayed track.
            case CONTEXT_MENU_ITEM_REWIND_TO_BEGINNING: {
                if (isServicePlayingPlaylist()) {
                    playbackService.seekTo(0);
                    if ((downloadService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            downloadService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case CONTEXT_MENU_ITEM_DELETE: {
                if(downloadService != null) {
                    downloadService.deleteCache(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31228_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID (-1) lets the inflated root keep the id from its own layout, so later lookups
            // by that id find it. If inflation yields nothing, the stub is hidden.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        if (requestCode == -1) {
            requestCode = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31228");
        }

        // Only the track index is restored here. onStart displays it once the playlist has been
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }

        if((playlist != null)&&(trackIndex == -1)) {
            Intent callingIntent = getIntent();
            if(callingIntent != null) {
                int position = callingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31228_PlaylistManager.getLoadedPlaylist();
                showTrack(position);
            }
        }

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adContainer);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyControlColor resolve the text color from the toolbar theme until a swatch
        // arrives.
        applyControlColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((downloadService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote items without a cached copy get download, cancel and stream choices according
            // to the cache state. Every other item gets play, pause and stop choices.
            if ((item != null)&&(item.isRemote())&&(!downloadService.isAvailable(getCurrentUri()))) {
                if ((downloadEnabled)&&(canDownload(getCurrentUri()))) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY_NOW, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_CANCEL, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                if (downloadService != null) {
                    CacheItem.CacheState cacheState = downloadService.getStatus(uri);
                    // Stream is offered unless the uri is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED. For example, NONE or CANCELLED allows it.
                    boolean canStream = (cacheState != CacheItem.CacheState.STREAMING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADED)
                            && (cacheState != CacheItem.CacheState.PLAYING)
                            && (cacheState != CacheItem.CacheState.PAUSED);
                    if(canStream) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_STREAM, R.string.audio_context_menu_stream);
                    }
                }

                if (isCurrentTrackPlaying() && playbackService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (
                        (playbackService.isPlaying())
                                || (playbackService.isPaused())
                )) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                if(playbackService == null) {
                    // With no service bound, isCurrentTrackPlaying is false, so the condition
                    // short-circuits to true and Play is always added.
                    if ((!isCurrentTrackPlaying()) || (!playbackService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_STREAM_REPEAT, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if ((!isCurrentTrackPlaying()) || (!playbackService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_STREAM_REPEAT, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && playbackService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && ((playbackService.isPlaying()) || (playbackService.isPaused()))) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar shows a position past 0. It is skipped if the
            // bar field has been cleared.
            if (seekBar != null) {
                if(seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND_TO_BEGINNING, R.string.audio_context_menu_rewind);
                }
            }

            if (downloadService.isAvailable(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist playlistIntent = Podcast31228_PlaylistManager.getLoadedPlaylist();
            if(playlistIntent != null)
                this.playlist = playlistIntent;

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if(position != -1) {
                showTrack(position);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download: {
                if (downloadService != null) {
                    downloadService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (downloadService != null) {
                    downloadService.deleteCache(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if (downloadService != null) {
                    downloadService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    // A playlist with no current index shows "no current track", and a missing
                    // playlist shows "no playlist".
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    playbackService.seekTo(0);
                    if ((downloadService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            downloadService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds "title (details) uri", where details joins the artist, album and date
                // that are present. For example, no artist, album "Talks" and no date gives "Ep 5
                // (Talks) " plus the uri. A date that fails to parse is left out. If there is no
                // playlist, the activity title is used instead.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = details + ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    // When a playlist exists but has no item at trackIndex, this becomes the empty
                    // shareText rather than the title.
                    listeningTo = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            }
            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (playbackService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (downloadService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isNetworkItem = (audioItem != null) && audioItem.isRemote() && (!downloadService.isAvailable(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(isNetworkItem && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isNetworkItem && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && downloadService.isAvailable(getCurrentUri()));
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if((playlist == null)) {
            playlist = Podcast31228_PlaylistManager.getLoadedPlaylist();
        }

        if(playlist != null) {
            if(trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent callingIntent = getIntent();
                if(callingIntent != null) {
                    int position = callingIntent.getIntExtra("TRACK_INDEX", -1);
                    if(position != -1) {
                        showTrack(position);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with the START action and player type 2. It is
        // started explicitly later, by startAndBindAudio, when something is played.
        if (!serviceBound) {
            if (!bindingRequested) {
                bindingRequested = true;
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already bound
        // from an earlier start, only the cache selection and merge are repeated.
        if ((!downloadServiceBound) && (!downloadServiceBindingRequested)) {
            downloadServiceBindingRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if((downloadServiceBound)&&(downloadService != null)) {
            downloadService.selectCache("audio_cache.dat");
            downloadService.requestMerge("Podcast31228_cache.dat");
        }

        // These are local broadcasts, so only this app's senders reach the receivers. The category
        // is added to match the broadcasts the services send.
        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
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

        // On a first start the playback service is not connected yet, so this does nothing.
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is requested before downloadService is cleared below, so it still receives the
        // bound instance.
        AudioCacheService.requestSave(this, downloadService);

        // Both flags are reset together so onStart binds again. The service references are nulled
        // because callbacks are not guaranteed after unbinding.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
            playbackService = null;
        }

        if(downloadServiceBound) {
            unbindService(downloadConnection);
            downloadServiceBound = false;
            downloadServiceBindingRequested = false;
            downloadService = null;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if(downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the lazy lookups find them again after the next start.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            mColorPrimary = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mColorPrimary);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(mColorPrimary);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives playback service broadcasts for state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // The UI follows a state change only when all of these hold: player type 2, a
                // playlist whose current index is the displayed track, and a broadcast item that
                // is the same as that current item. Any other state change resets the controls to
                // idle with progress 0.
                boolean updateUI = ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()));
                if (updateUI) {
                    // The state extra must be an exact PlaybackState constant name. Enum.valueOf
                    // throws for anything else, including null.
                    onPlayerStateChanged(AudioService.PlaybackState.valueOf(state));

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeAnimation();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // Matched by file uri rather than index. The position is written both to the bar
                // and to the cache, so it survives leaving the screen.
                boolean updateUI = isCurrentFile(fromUri);
                if (updateUI) {
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (downloadService != null) {
                        downloadService.setProgress(fromUri, position);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                // When the service moves to another track of this playlist, the screen follows it.
                // A broadcast for the index already shown is ignored.
                if ((index != trackIndex) && isServicePlayingPlaylist()) {
                    showTrack(index);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Playback errors are only reflected while the service is bound.
                if (playbackService != null) {
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts. Each branch acts only when the broadcast's uri equals the
     * displayed track's uri, so downloads of other episodes leave this screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31228_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // The service's current position is stored with the DOWNLOADED status when it
                    // is on this track, so playback can resume from the same place.
                    saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // "Deleted" shows for 4500 ms, then the status is rebuilt. PLAYING or PAUSED
                    // is used if the service is playing or paused; otherwise the cache's own state
                    // is used.
                    if (handler != null) {
                        // Restore the regular status text after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playbackService != null) {
                                    if (playbackService.isPlaying()) {
                                        setCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (playbackService.isPaused()) {
                                        setCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (downloadService != null) {
                                        setCacheStatus(downloadService.getStatus(getCurrentUri()));
                                    }
                                } else if (downloadService != null) {
                                    setCacheStatus(downloadService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31228_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    setCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown verbatim through the error format.
                    // Otherwise the generic ERROR label appears.
                    if ((message != null) && (message.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes identify the file with the FILE extra instead of FROM_URI. The
                // STATUS value must be an exact CacheState name for valueOf.
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts for progress, cancellation and errors on the displayed
     * track, and keeps the status text and download bar in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    long progress = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
                    String status;
                    // With a known total, the text shows bytes of total and the bar shows
                    // converted units. The bar hides once the converted progress reaches the
                    // converted total. An unknown total of 0 only shows the byte count.
                    if (total > 0L) {
                        status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);

                        // Byte counts are longs but ProgressBar takes ints, so both values go
                        // through the same conversion to keep their ratio.
                        int saveProgress = TimeFormatter.toProgressUnits(progress);
                        int saveTotal = TimeFormatter.toProgressUnits(total);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(saveTotal);
                            downloadProgress.setProgress(saveProgress);
                            downloadProgress.setVisibility((saveProgress < saveTotal) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        status = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    setCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                boolean isCurrentUri = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()));
                if (isCurrentUri) {
                    String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // An error also hides the download bar, so a half-filled bar is not left on
                    // screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
