/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio playback service and an audio cache service
 * and registers three local broadcast receivers, and onStop undoes each of these, so the service
 * references and receivers are live only between those two callbacks. The connection callbacks
 * decide which Playlist instance the screen and the playback service share. The receivers then
 * feed playback state, position, download progress and cache status back into the status text,
 * seek bar, play/pause buttons and menus. currentTrackIndex selects the displayed item and is
 * compared with the service's own track index to decide whether live playback data belongs on this
 * screen, while player type 2 marks the start and play requests this screen sends.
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

public class Podcast31226_Episode extends AndromoActivity {
    /**
     * Ids of the context menu entries. addMenuItemIfAbsent uses them to avoid adding an entry
     * twice, and onContextItemSelected dispatches on them. They only need to differ from each
     * other.
     */
    final private int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    final private int CONTEXT_MENU_DOWNLOAD = 12;
    final private int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    final private int CONTEXT_MENU_STREAM = 14;
    final private int CONTEXT_MENU_PLAY = 15;
    final private int CONTEXT_MENU_PAUSE = 16;
    final private int CONTEXT_MENU_STOP = 17;
    final private int CONTEXT_MENU_REWIND = 18;
    final private int CONTEXT_MENU_DELETE_FILE = 19;
    /**
     * Shared by all instances of this screen. isParentReachable asks it whether up navigation has
     * a reachable parent.
     */
    private static AndromoActivity.ParentChecker parentNavChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download entries of the context menu. When false, onPrepareOptionsMenu also hides
     * the download, cancel and delete options items, whatever updateCacheMenuItems set before.
     */
    private static boolean downloadsEnabled;
    /**
     * Navigation resource id of the podcast screen. onCreate looks it up by class name only while
     * it is still -1, so a value set earlier is kept.
     */
    int navigationId = -1;

    /**
     * Index into playlist of the displayed episode, with -1 meaning none. It is saved under
     * "Track" and read back in onCreate. It is compared with audioService.currentTrackIndex to
     * decide whether the service's position and state belong to this screen.
     */
    private int currentTrackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Can be replaced by the service's own Playlist instance when the two match (see
     * onServiceConnected). From then on, getCurrentIndex reflects the track the service moved to,
     * not only what this screen displays.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * audioServiceConnected is set by the connection callbacks. audioServiceBindRequested stops
     * onStart from binding a second time while a bind is still pending. onStop clears both so the
     * next start binds again.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service: the bound state from the callbacks and a
     * pending-bind guard for onStart, both cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private TextView statusText;
    private TextView timeCurrentText, timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /**
     * Preferred play mode, reloaded from preferences on every onStart. With STREAM, playItem plays
     * an uncached remote item from the network. With any other mode it queues a download instead.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private MenuItem goToCurrentTrackItem;
    /**
     * Runs the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Colour of the play/pause icons and the time, status, track and date texts. It holds this
     * initial value until applyTint replaces it with a theme colour or a toolbar swatch tint.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * Blink phase while paused. Each tick shows or hides timeCurrentText according to this flag
     * and then flips it, so the text is visible on every other tick.
     */
    private boolean blinkOn;
    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // The time view is found lazily and may not exist yet. In that case the tick does
            // nothing and the phase does not advance.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Single listener instances, so updatePlayButtons can swap the buttons container between them
     * without allocating on each state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, so every user checks them before toggling visibility.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Receives the playback service. On connect it reconciles this screen's playlist with the
     * service's playlist. On disconnect it drops the reference so later calls take their null
     * paths.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference whose get() may yield null. In that case the screen
            // stays unconnected and none of the syncing below runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            // Draws the position at once, so a track that is already playing shows its progress
            // without waiting for a broadcast.
            updateSeekBar();
            if (playlist != null) {
                // There are three cases. If the service holds no playlist, this screen's playlist
                // is handed over as player type 2. If the playlists match, the screen adopts the
                // service's instance so both share one current index. If they differ, this screen
                // takes the service over only when that playlist's state is none of Preparing,
                // Playing or Paused, so busy playback of another playlist is left alone.
                Playlist sp = audioService.getPlaylist();
                if ((sp == null) || (sp.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(sp)) {
                    playlist = sp;
                } else if (
                        (sp.state != AudioService.PlaybackState.Preparing) &&
                        (sp.state != AudioService.PlaybackState.Playing) &&
                        (sp.state != AudioService.PlaybackState.Paused))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // show action in menu
                supportInvalidateOptionsMenu();
                // Restarts the blink when the service is paused on the displayed track. This way,
                // coming back to a paused episode shows the paused indication, as a Paused
                // broadcast would.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                                if (audioItem.isSameAs(audioService.getCurrentItem()))
                                    startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // was started by player type 2 for this activity. It is accepted when
                // activityClassName equals this class name, or when this class name contains
                // classNameFragment.
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String classToCheck = Podcast31226_Episode.this.getClass().getName();

                        if ((classToCheck.equals(sp.activityClassName)) || (classToCheck.contains(sp.classNameFragment))) {
                            playlist = sp;
                            // Shows the track the service is on and makes it the displayed index.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    };

    /**
     * The blinker keeps ticking until stopBlinking, which is called for every playback state other
     * than Paused.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Visibility is restored after stopping because the last tick may have left the time text
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentText != null) {
                blinker.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Resolves the playlist and track, binds both services, and registers the three receivers. The
     * bound/requested flags and the null receiver checks keep a repeated start from binding or
     * registering twice. A track chosen earlier, from saved state or a previous start, wins over
     * the intent's TRACK_INDEX extra.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast31226_PlaylistManager.getCurrentPlaylist();
        }
        int trackIndex = currentTrackIndex;

        if (playlist != null) {
            // A track that is already set is shown again, for example after onStop and a return to
            // the screen.
            if (currentTrackIndex != -1) {
                trackIndex = currentTrackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // -1 is the default when the extra is absent, and showTrack is then not
                    // called.
                    trackIndex = intent.getIntExtra(
                            "TRACK_INDEX",
                        -1);

                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        {
            // Read on every start so a change made in the preferences screen applies when the user
            // comes back.
            playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        }

        // The service is only bound here, with player type 2 in the START intent. BIND_AUTO_CREATE
        // creates it if needed, while playItem starts it explicitly when playback begins.
        if (!audioServiceConnected && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent(
                    "net.rendavo.dourous.salehalmaghamsi.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && (!cacheBindRequested)) {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31226_cache.dat");
            }
        }

        // Receivers are created once per start/stop cycle. onStop unregisters them and sets them
        // to null, so the next onStart registers fresh ones. LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");

            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        fileDownloaderFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");

            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(
                        audioCacheReceiver,
                        audioCacheFilter);
            }
        }


        // On a first start audioService is usually still null, so this does nothing. The
        // connection callback repeats the call once the service arrives.
        updateSeekBar();
    }

    /**
     * Reuses this activity for another episode. The playlist is replaced only when the manager has
     * a non-null one, and a TRACK_INDEX of -1 leaves the displayed track unchanged.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast31226_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra(
                    "TRACK_INDEX",
                    -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Polls the service once a second through seekBar.postDelayed. It reposts only while the
     * service reports playing, so polling ends by itself on pause or stop. The position is drawn
     * only when the service plays the displayed track of the same playlist. Both the seek bar and
     * the text are in milliseconds.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) &&
                    ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    boolean playlistsMatch =  (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingItemInfo = playlistsMatch && (audioService.currentTrackIndex == currentTrackIndex);
                    int currentPosition;

                    // When the service is on another track, nothing is drawn, but polling
                    // continues while it plays.
                    if (playingItemInfo) {
                        currentPosition = audioService.getPosition();
                        // Positions of zero or below show 0:00 instead of a formatted time.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False when the cache service is not bound, so download-related menus stay hidden until it
     * connects.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null)
            return (false);
        return (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * True when the cache state is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For
     * example, NONE, CANCELLED or ERROR allow a new download. Without the cache service it is
     * false.
     */
    private boolean isDownloadable(String url) {
        CacheItem.CacheState cacheItemStatus;

        if (audioCacheService == null)
            return (false);

        cacheItemStatus = audioCacheService.getStatus(url);
        return (
                (cacheItemStatus != CacheItem.CacheState.QUEUED) &&
                (cacheItemStatus != CacheItem.CacheState.DOWNLOADING) &&
                (cacheItemStatus != CacheItem.CacheState.DOWNLOADED) &&
                (cacheItemStatus != CacheItem.CacheState.PLAYING));
    }

    /**
     * Reports NONE while the cache service is not bound.
     */
    private CacheItem.CacheState stateFor(String url) {
        if (audioCacheService != null)
            return (audioCacheService.getStatus(url));
        return (CacheItem.CacheState.NONE);
    }
    /**
     * Falls back to defaultState when the cache reports NONE or is not bound. For example, a
     * streamed track with no cache entry shows PLAYING while the service plays it.
     */
    private CacheItem.CacheState stateFor(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheItemStatus = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
            cacheItemStatus = audioCacheService.getStatus(url);

        if (cacheItemStatus == CacheItem.CacheState.NONE) {
            cacheItemStatus = defaultState;
        }
        return (cacheItemStatus);
    }

    /**
     * Does nothing before the cache service connects. The cache connection callback calls it again
     * for the displayed item.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null)
            showCacheState(audioCacheService.getStatus(url));
    }
    /**
     * Finds the view lazily because onStop clears statusText. It does nothing if the layout lacks
     * the view.
     */
    private void showStatusText(String s) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText == null)
            return;
        statusText.setText(s);
    }
    /**
     * STOPPED and READY clear the status line. Every other state shows its localized label.
     */
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText == null)
            return;

        if ((cacheState != CacheItem.CacheState.STOPPED) && (cacheState != CacheItem.CacheState.READY)) {
            statusText.setText(cacheState.getLabel(this));
        } else {
            statusText.setText("");
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or the index has no item.
     * Callers can therefore call url.equals(getCurrentUrl()) directly.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem audioItem;
            audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null)
                url = audioItem.uri;
        }

        return (url);
    }

    /**
     * Looks the bar up lazily and hides it with GONE, so it takes no layout space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Lazy lookup, like the other text setters. The blinker reads this same field.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }
    private void setTotalTimeText(String text) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(text);
    }

    /**
     * Caches the lookup. onStop clears seekBar so the next start looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return (seekBar);
    }

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // Points a tap anywhere on the container at the action that matches the current state:
            // pause while playing, play otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Broader than isDownloading because it also counts QUEUED. The context menu and
     * onPrepareOptionsMenu use it to offer cancelling.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null)
            return (false);

        CacheItem.CacheState cacheItemStatus = audioCacheService.getStatus(url);
        return ((cacheItemStatus == CacheItem.CacheState.QUEUED) ||
                (cacheItemStatus == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * A null or empty url never matches, so an empty getCurrentUrl does not match an empty extra.
     */
    private boolean isCurrentFile(String url) {
        return (
                (url != null) &&
                    (url.length() > 0) &&
                    (url.equals(getCurrentUrl())));
    }

    /**
     * True when the service holds the same playlist, whichever track it is on. Stop and rewind
     * rely on this.
     */
    private boolean isPlaylistActive() {
        return (
                (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    /**
     * Adds the check that the service is on the displayed track. It does not look at the playback
     * state, so callers add isPlaying or isPaused where it matters.
     */
    private boolean isPlayingCurrent() {
        return (
                (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == currentTrackIndex)));
    }
    /**
     * Compares against the playlist's own current index. When the instance is shared with the
     * service, that index is the service's track.
     */
    private boolean isCurrentTrack() {
        return (
                (playlist != null) &&
                        (playlist.getCurrentIndex() == currentTrackIndex)
                );
    }

    /**
     * Displays one playlist item and makes its index current. An index with no item returns early,
     * so currentTrackIndex only ever takes indices that resolved to an item. After the texts, it
     * refreshes cache status, stored progress, duration and menus, then syncs the playback state.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        // Set before anything else so every helper below, such as getCurrentUrl and stateFor,
        // works on the new track.
        currentTrackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String artist = "";
        String dateStr = "";
        Date date;
        // Empty or missing dates leave dateStr empty, which hides the date view below.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null) {
                // Parsed dates are shown relative to now at minute resolution. When parsing fails,
                // the raw date text is shown instead.
                dateStr = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            } else {
                dateStr = audioItem.date;
            }
        }

        TextView titleTextView;
        titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        String trackLabel;
        // The label is 1-based. For example, index 2 in a 10-item playlist gives x_of_y with 3 and
        // 10.
        if ((currentTrackIndex != -1) && (playlist != null)) {
             trackLabel = getString(
                    R.string.x_of_y,
                     currentTrackIndex + 1,
                     playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(trackLabel);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if ((dateStr != null ) && (dateStr.length() > 0)) {
            if (dateTextView != null) {
                dateTextView.setText(dateStr);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description falls back to no_description. An empty string is shown as it is.
            descriptionText.setText((description == null) ? getString(R.string.no_description) :
                    description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // artist stays empty in this method, so this takes the else branch and hides the artist
        // heading, line and text.
        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Shows the cache state first, then hides a progress bar left over from another episode
        // unless this one is downloading.
        updateCacheStatus(audioItem.uri);
        if (stateFor(audioItem.uri)
                != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Shows the stored listening position for the item, if one is stored and positive.
        restoreCacheProgress(audioItem.uri);

        // The duration is in seconds and the seek bar works in milliseconds. For example, 125
        // gives a max of 125000. Items with no duration keep the previous max and total text.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // syncPlaybackState runs last so the live playback state overrides the cache label set
        // above.
        updateGoToTrackItem();
        updateCacheMenuItems();
        syncPlaybackState();

        {
            String itemLabel;
            itemLabel = getActivityTitleForAnalytics();
        }

        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, navigationId))
                .append(")");
    }

    /**
     * Opaque white is used as a request to take the colour from the theme's toolbar_theme
     * attribute. If that attribute is absent, tintColor keeps its previous value. Any other colour
     * is used directly. SRC_IN recolours the icons while keeping their shape.
     */
    private void applyTint(int color) {
        // onCreate passes this value. onToolbarSwatchReady passes the swatch tint.
        if (color == 0xffffffff) {
            int interfaceTheme;
            interfaceTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (interfaceTheme != 0) {
                int baseColor = ThemeUtils.createThemedContext(this, interfaceTheme);
                int tint = ThemeUtils.resolveColor(baseColor);

                color = tint;
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Views are looked up fresh here instead of through the cached fields, so this also works
        // before those fields are set.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Reads the seek bar in milliseconds, or 0 when there is none. playItem sends it as the
     * starting position.
     */
    private int getSeekProgress() {
        int progress = 0;

        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return (progress);
    }

    /**
     * Starting the service keeps playback alive after onStop unbinds. If no connection exists yet,
     * it also binds. Otherwise it only refreshes the seek bar, which restarts polling if the
     * service is already playing.
     */
    private void startAudioService(Intent intent) {
        startService(
                intent
        );
        if (!audioServiceConnected) {
            audioServiceBindRequested = true;
            bindService(
                    intent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    /**
     * Chooses how to play the displayed item. A local file, or a remote downloadable item already
     * in the cache, is sent as PLAY with its index, player type 2 and a starting position. An
     * uncached item is streamed in STREAM mode, or a download is queued in any other mode. A live
     * stream, or a remote item that is not downloadable, matches no branch and nothing happens.
     */
    private void playItem(PlayMode playMode) {
        Intent startIntent;
        AudioItem item;
        int seekPosition;

        if (playlist == null)
            return;
        if (!playlist.isValidIndex(currentTrackIndex))
            return;

        // Hands this playlist to the service before the PLAY intent is processed, so TRACK_INDEX
        // refers to this screen's playlist.
        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        item = playlist.getItem(currentTrackIndex);
        if (item == null)
            return;
        // Local files need no cache lookup and are always shown as PLAYING.
        if (item.isLocalFile()) {
            startIntent = new Intent(
                    "net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startIntent.putExtra(
                    "net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX",
                    currentTrackIndex);
            startIntent.putExtra(
                    "net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
                    2);
            seekPosition = getSeekProgress();
            startIntent.putExtra(
                    "net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO",
                    seekPosition);

            // Stores the starting position so the cached progress agrees with where playback
            // begins.
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);

            showCacheState(CacheItem.CacheState.PLAYING);

            startAudioService(startIntent);
        } else if (!item.isLiveStream() && item.isDownloadable()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isAvailable(item.uri)) {
                startIntent = new Intent(
                        "net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startIntent.putExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX",
                        currentTrackIndex);
                startIntent.putExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
                        2);
                seekPosition = getSeekProgress();
                startIntent.putExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO",
                        seekPosition);

                audioCacheService.setProgress(item.uri, seekPosition);

                // STREAMING is shown only if the service is already streaming this same file.
                // Otherwise the cached copy is reported as PLAYING.
                boolean streaming = ((audioService != null) &&
                        isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming());
                showCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                startAudioService(startIntent);
            } else {
                // STREAM mode plays the uncached item from the network. The label shows PLAYING
                // only if the service is already playing this file locally.
                if (playMode == PlayMode.STREAM) {
                    startIntent = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startIntent.putExtra(
                            "net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX",
                            currentTrackIndex);
                    startIntent.putExtra(
                            "net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
                            2);
                    seekPosition = getSeekProgress();
                    startIntent.putExtra(
                            "net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO",
                            seekPosition);

                    audioCacheService.setProgress(item.uri, seekPosition);

                    // Mirrors the cached branch: local playback of this same file shows PLAYING,
                    // and anything else shows STREAMING.
                    boolean playing = ((audioService != null) &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isLocalPlayback());
                    showCacheState(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(startIntent);
                } else {
                    // Non-stream modes download instead of playing. Queued, downloading,
                    // downloaded or playing items are skipped, and external storage must be
                    // available.
                    if (isDownloadable(item.uri)) {
                        String url = item.uri;
                        if ((url != null) && (url.length() > 0)) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekProgress());
                                // A false return from the cache service is reported to the user as
                                // a failed start.
                                if (!audioCacheService.download(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on the displayed track. The cache entry is marked PAUSED
     * before the PAUSE request, so the status is correct even before the state broadcast arrives.
     */
    private void pausePlayback() {
        if ((audioService != null) && (isPlayingCurrent())) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);

            startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }
    /**
     * Recomputes the download, cancel and delete item visibility from the cache state. It toggles
     * only the items whose visibility differs and invalidates the options menu only when something
     * changed. onPrepareOptionsMenu then applies its own rules, including downloadsEnabled.
     */
    private void updateCacheMenuItems() {
        boolean needToUpdate = false;

        // Without the cache service or a playlist, no cache action is possible, so all three items
        // are hidden.
        if ((audioCacheService == null) || (playlist == null)) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needToUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needToUpdate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needToUpdate = true;
                }
            }
        } else {
            // Enable/disable item according to cache status
            String url = getCurrentUrl();

            boolean visible;

            // Only remote items can be downloaded. A missing item counts as not remote, which
            // keeps download and cancel hidden.
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            boolean isPlayable =
                    ((audioItem != null) &&
                            (audioItem.isRemote()));

            boolean notCached =
                    (isPlayable && (!audioCacheService.isAvailable(url)));

            // The download item is shown for a remote, uncached item whose cache state still
            // allows a download.
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                if (visible != (
                                (notCached && isDownloadable(url)))) {
                    downloadItem.setVisible(
                            !visible);
                    needToUpdate = true;
                }
            }
            // The cancel item is shown while the uncached item is in the DOWNLOADING state.
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                if (visible != (notCached && isDownloading(url))) {
                    cancelDownloadItem.setVisible(!visible);
                    needToUpdate = true;
                }
            }

            // The delete item is shown for a downloadable item whose file is already in the cache.
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                if (visible != ((audioItem != null) && audioItem.isDownloadable() && (audioCacheService.isAvailable(getCurrentUrl())))) {
                    deleteItem.setVisible(
                            !visible);

                    needToUpdate = true;
                }
            }
        }
        // Rebuilding the menu runs onPrepareOptionsMenu, which recomputes the same items.
        if (needToUpdate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Plays the displayed item using the preferred mode from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {}
        public void onClick(View view) {
            playItem(playbackMode);
            String itemLabel;
            itemLabel = getActivityTitleForAnalytics();
        }
    }
    /**
     * Pauses only if the service is on the displayed track (see pausePlayback).
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {}
        public void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }
    /**
     * Uses the shared checker with the "material" argument to decide whether up navigation is
     * offered.
     */
    @Override
    protected boolean isParentReachable() {
        return (
                parentNavChecker.isReachable(
                        this,
                        "material"));
    }
    /**
     * Colours the episode header and the controls bar to match the toolbar swatch. A colour of -1
     * leaves the backgrounds unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // The tint is applied even without a swatch colour, because applyTint can still resolve a
        // theme colour.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout headerLayout;
            LinearLayout controlsLayout;

            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The tint reaches the icons and the time, status, track and date texts.
        applyTint(tint);
    }

    @Override
    protected boolean isDetailActivity() {
        return (true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu entries. Download and cancel call the bound cache service directly.
     * Download, download-and-play and delete fall back to sending an intent to the cache service
     * when it is not bound. Entries that break out of the switch reach the common return at the
     * end, and the others return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        PendingIntent intent = null;

        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                AudioItem audioItem;
                if ((playlist == null)) {
                    return (true);
                }

                audioItem = playlist.getItem(currentTrackIndex);
                if (audioItem == null)
                    return (true);

                // A fresh id from IdGenerator is passed to createAutoplayIntent together with the
                // playlist, index and title.
                trackIndex = IdGenerator.nextId();
                intent = Podcast31226.createAutoplayIntent(
                        this,
                        playlist,
                        currentTrackIndex,
                        audioItem.title,
                        trackIndex);

                    // When bound, the download starts directly with the autoplay PendingIntent.
                    // Otherwise the same data goes to the cache service as a DOWNLOAD intent with
                    // AUTOPLAY set.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentUrl(), false, true, intent);
                    } else {
                        Intent downloadIntent;

                        downloadIntent = new Intent(
                                "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", intent);
                        startService(downloadIntent);
                    }
                break;
            }
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent;

                    downloadIntent = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return (true);
            }
            // Cancelling needs the bound service. Without it the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());
                return (true);
            }
            // Streams regardless of the preferred mode.
            case CONTEXT_MENU_STREAM: {
                playItem(PlayMode.STREAM);
                break;
            }
            // Uses the preferred mode, so an uncached item may be downloaded instead of played.
            case CONTEXT_MENU_PLAY: {
                playItem(playbackMode);
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return (true);
            }
            // STOP is sent only while the service holds this playlist, whichever track it is on.
            case CONTEXT_MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent stopIntent;

                    stopIntent = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startService(stopIntent);
                }
                return (true);
            }
            // Seeks the service to the start whenever it holds this playlist.
            case CONTEXT_MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        // Resets the stored progress of the playlist's current item, which is the
                        // one the service plays when the instances are shared.
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if ((getSeekBar() != null) && (isPlayingCurrent())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return (true);
            }
            // Removes the cached file, through the bound service or a DELETE intent. The DELETED
            // broadcast then updates the status line.
            case CONTEXT_MENU_DELETE_FILE: {
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentUrl());
                else {
                    Intent intent2;

                    intent2 = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent2.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
                    startService(intent2);
                }
                return (true);
            }
            default:
                return super.onContextItemSelected(item);
        }
        String itemLabel;
        itemLabel = getActivityTitleForAnalytics();
        return (true);
    }

    /**
     * Sets up the local broadcast manager, the controls layout, button listeners, the navigation
     * id, the saved or intent track, the ad and the initial tint. The broadcast manager must exist
     * before onStart, which registers receivers through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        {
            // onStart and onStop both go through this field.
            broadcastManager = LocalBroadcastManager.getInstance(this);

        }

        setToolbarTitle(R.string.Podcast31226_activity_title);

        intent = getIntent();
        Playlist newPlaylist;

        // Replaces the music_controls stub with the episode controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners and context menus, so a long press opens the menu
        // built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once from the podcast screen's class name.
        if (navigationId == -1) {
            navigationId = ResourceLookup.getId(
                    this,
                    "net.rendavo.dourous.salehalmaghamsi.Podcast31226");
        }

        int trackIndex = currentTrackIndex;

        // "Track" comes from onSaveInstanceState. showTrack runs only if a playlist is already
        // held at this point.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            currentTrackIndex = trackIndex;
            if ((playlist != null) && (currentTrackIndex != -1)) {
                showTrack(currentTrackIndex);
            }
        }

        // With a playlist but no track chosen, it takes the manager's playlist and the TRACK_INDEX
        // extra, which defaults to -1.
        if ((playlist != null) && (currentTrackIndex == -1)) {
            trackIndex = -1;
            if (intent != null) {
                trackIndex = intent.getIntExtra("TRACK_INDEX",
                        -1);

                newPlaylist = Podcast31226_PlaylistManager.getCurrentPlaylist();
                playlist = newPlaylist;
                showTrack(trackIndex);
            }
        }

        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts from the theme's toolbar tint, see applyTint.
        applyTint(0xffffffff);
    }

    /**
     * Builds the playback context menu. Apart from the header, entries are added only when both
     * the cache service and a playlist exist. Remote items that are not cached get download,
     * cancel, stream, pause and stop entries. Cached or local items get play, pause and stop.
     * Rewind and delete are added when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service, the menu shows only its header, because every rule below
        // depends on cache state.
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);


            boolean isPlayable =
                    ((audioItem != null) &&
                    (audioItem.isRemote()));

            boolean notCached =
                    (isPlayable && (!audioCacheService.isAvailable(getCurrentUrl())));

            // For a remote item not yet in the cache.
            if (notCached) {

                if (downloadsEnabled) {
                    if (
                            isDownloadable(getCurrentUrl())
                            ) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD,
                                R.string.audio_context_menu_download);
                    }
                }

                if (
                        isQueuedOrDownloading(getCurrentUrl())
                        ) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();
                CacheItem.CacheState state;
                // The status is read once, assigned inside the condition, and reused. Streaming is
                // offered only in states other than STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
                // and PAUSED.
                boolean canStream = (audioCacheService != null) &&
                        ((state = audioCacheService.getStatus(url)) != CacheItem.CacheState.STREAMING) &&
                        (state != CacheItem.CacheState.DOWNLOADING) &&
                        (state != CacheItem.CacheState.DOWNLOADED) &&
                        (state != CacheItem.CacheState.PLAYING) &&
                        (state != CacheItem.CacheState.PAUSED);


                if (canStream) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM,
                            R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this track and playing. Stop also accepts
                // paused.
                if (isPlayingCurrent()
                        && (audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }

                if (
                        isPlayingCurrent()
                            && (audioService.isPlaying() || audioService.isPaused())
                        ) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrent() is false, so the OR short-circuits and
                // audioService.isPlaying() is never evaluated. Play is then always offered.
                if (audioService == null) {
                    if (
                            ((!isPlayingCurrent()) ||
                            (!audioService.isPlaying()))
                            ) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {


                    if (
                            ((!isPlayingCurrent()) ||
                            (!audioService.isPlaying()))) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar is past the start.
            if (((seekBar != null) && (seekBar.getProgress() > 0))) {
                addMenuItemIfAbsent(menu,
                        CONTEXT_MENU_REWIND,
                        R.string.audio_context_menu_rewind);
            }

            // Delete is offered once the file is in the cache, whether the item is remote or not.
            if ((audioCacheService.isAvailable(getCurrentUrl())))
            {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE_FILE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * findItem prevents duplicates when the same id was already added to this menu. New entries
     * use group 0 and order 0.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu,
                                            final int itemId,
                                            final int resourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    /**
     * Captures the items that later code toggles. The share item is shown as an action with its
     * icon when shareEnabled is set, and is removed from the menu otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Removing share when disabled keeps onOptionsItemSelected's share case unreachable from
        // this menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);



                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem
                                .setIcon(R.drawable.ic_share_black_24dp);
                    }
                }

        } else {
            menu.removeItem(R.id.share);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Loads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches the options menu. Share builds text from the displayed item. Go-to-current shows
     * the playlist's current track. Stop, rewind, download, cancel and delete mirror the context
     * menu, and preferences opens the settings screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent2;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String objectLabel = "";
                String url = "";
                String shareString;
                AudioItem audioItem;

                // With no playlist, the shared text is the activity title.
                shareString = getTitle().toString();
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        objectLabel = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate =
                                (
                                        (dateStr != null) &&
                                                (dateStr.length() > 0));
                        // Artist, album and a parsed date are joined with ", " inside parentheses
                        // after the title. For example, a title "Ep 5" with artist "A" and album
                        // "B" gives "Ep 5 (A, B".
                        if (hasArtist || hasAlbum || hasDate) {
                            objectLabel += " (";


                            if (hasArtist) {
                                objectLabel += artist;
                                if (hasAlbum) {
                                    objectLabel += ", " + album;
                                }
                                if (hasDate) {
                                    Date date;
                                    date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        objectLabel += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL
                                                );
                                    }

                                }
                            } else if (hasAlbum) {
                                objectLabel += album;
                                if (hasDate) {
                                    Date date;
                                    date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        objectLabel += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL
                                                );
                                    }
                                }
                            } else if (hasDate) {
                                Date date;
                                date = DateParser.parse(dateStr);

                                if (date != null) {
                                    objectLabel += DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL
                                    );
                                }
                            }
                            objectLabel += ")";
                        }

                        // The item's uri follows the label after a space.
                        shareString = objectLabel + " ";

                        url = audioItem.uri;

                        shareString += url;

                    } else {
                        // A playlist without an item at the displayed index shares an empty
                        // string.
                        shareString = "";
                    }
                }
                // Plain text, offered to any app that handles ACTION_SEND.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareString));
                startActivity(sendIntent);

                return (true);
            }
            // Jumps to the playlist's current index. A -1 index or a missing playlist shows a
            // toast instead.
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);

                if (playlist != null) {
                    int currentTrack;

                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack == -1) {
                        msg = getString(R.string.no_current_track);
                    } else {
                        showTrack(currentTrack);
                        return (true);
                    }
                } else {
                    msg = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return (true);
            }

            // Sends STOP only while the service holds this playlist.
            case R.id.stop: {
                if (isPlaylistActive()) {


                    intent2 = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent2);
                }
                return (true);
            }
            // Same steps as the context menu rewind: seek to zero, reset stored progress, and
            // reset the seek bar when the service is on this track.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if ((getSeekBar() != null) && (isPlayingCurrent())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return (true);
            }
            // The same download path as the context menu, without autoplay.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent intent3;

                    intent3 = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent3.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
                    intent3.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent3);
                }
                return (true);
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return (true);
            }
            // Deletes through the bound service or a DELETE intent.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent deleteIntent;

                    deleteIntent = new Intent(
                            "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return (true);
            }
            // A changed play mode is picked up in onStart when the user returns.
            case R.id.preferences: {
                intent2 = new Intent(this, PodcastPreferences.class);
                startActivity(intent2);
                return (true);
            }

        }

        return (super.onOptionsItemSelected(menuItem));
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
     * Saves the displayed index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows go-to-current only when the service shares this playlist and its current index is a
     * different, valid track. Cache items are shown only when downloadsEnabled is set and the
     * cache service and playlist exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, with the service on index 4 while index 2 is displayed, the item is
                // shown. With both on 4, it is hidden.
                goToCurrentTrackItem.setVisible(playlistsMatch && (currentTrack != -1) && (currentTrack != currentTrackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Same rules as updateCacheMenuItems, except that cancel also covers QUEUED here.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            boolean notCached =
                    ((audioItem != null) &&
                            (audioItem.isRemote()) &&
                            (!audioCacheService.isAvailable(url)));

            if (downloadItem != null)
                downloadItem.setVisible(notCached && isDownloadable(url));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(url));
            if (deleteItem != null)
                deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCacheService.isAvailable(getCurrentUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Saves cache state, unbinds both services, and unregisters all receivers, so nothing from
     * this screen stays live between onStop and the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbind below clears audioCacheService.
        AudioCacheService.requestSave(this,
                audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            // Clearing the requested flag lets the next onStart bind again.
            audioServiceBindRequested = false;

            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);

            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioCacheReceiver);

            audioCacheReceiver = null;
        }
        // Dropping these cached views makes the lazy lookups find them again after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Applies playback service broadcasts to this screen: state changes, position updates, track
     * changes and errors. NOW_PLAYING_TEXT_CHANGED is received but does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");

                // The state is applied only when it comes from player type 2 and concerns the
                // displayed track of this playlist. Otherwise the screen shows itself as not
                // playing.
                if ((playerType != 2)
                                || (playlist == null)
                                || (audioItem == null)
                                || (playlist.getCurrentIndex() != currentTrackIndex)
                                || (!audioItem.isSameAs(playlist.getCurrentItem()))) {
                    resetProgress();
                    updatePlayButtons(false);

                    stopBlinking();
                } else {
                    AudioService.PlaybackState playbackState;
                    // STATE must name a PlaybackState constant. valueOf throws for null or unknown
                    // names.
                    playbackState = AudioService.PlaybackState.valueOf(newState);
                    updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

                    // Playing restarts seek bar polling through updateSeekBar and shows the cache
                    // state, or PLAYING when the cache has none.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        String url = getCurrentUrl();
                        CacheItem.CacheState state = stateFor(url,
                                CacheItem.CacheState.PLAYING);
                        showCacheState(state);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                        showCacheState(state);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        String url = getCurrentUrl();
                        CacheItem.CacheState state = stateFor(url, CacheItem.CacheState.STOPPED);
                        showCacheState(state);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {

                            AudioItem audioItem2 = playlist.getItem(currentTrackIndex);
                            if (audioItem2 != null)
                                if (audioItem2.isRemote()) {
                                    if ((audioCacheService == null) ||
                                            (!audioCacheService.isAvailable(
                                                    audioItem2.uri))) {
                                        showStatusText(getString(R.string.buffering));
                                    }
                                }
                        }
                    }
                    // Once playing, the go-to-current item may need to change visibility.
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra must match the displayed url, and the position is in
                // milliseconds. It is also stored as cached progress so a later start resumes
                // there.
                String url = intent.getStringExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.FILE"
                );
                if (isCurrentFile(url)) {
                    int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(url, seekPosition);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for episodes
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while it holds this playlist. An
                // unchanged index is ignored.
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);

                if ((trackIndex != currentTrackIndex) && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // The error is shown only while connected to the service.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }

        }
    }
    /**
     * Shows download progress, cancellation and errors reported for the displayed episode's url.
     * Broadcasts for other urls are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {

                    if (url.equals(getCurrentUrl())) {
                        // Both counts default to 0 when absent. A total of 0 or less is treated as
                        // unknown.
                        long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows "x of y" and the bar is filled.
                        if (totalBytes > 0) {
                            showStatusText(
                                    TimeFormatter.formatProgress(
                                            context,
                                            progressBytes,
                                            totalBytes,
                                            context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts are converted with toProgressUnits before they are
                            // set on the ProgressBar, whose max and progress are ints.
                            int progressInt = TimeFormatter.toProgressUnits(progressBytes);
                            int maxInt = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxInt);
                                downloadProgress.setProgress(progressInt);

                                // The bar stays visible until progress reaches max, then is
                                // hidden.
                                downloadProgress.setVisibility((progressInt < maxInt)
                                    ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With an unknown total, only the downloaded amount is shown and the
                            // bar is left untouched.
                            showStatusText(
                                    TimeFormatter.formatProgress(
                                            context,
                                            progressBytes,
                                            context.getString(R.string.downloading_x_bytesize
                                            )));
                        }

                        // A running download changes which cache menu items apply.
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Shows CANCELLED and removes the bar for the displayed episode.
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown as text. Otherwise the generic ERROR label is
                // used.
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        // Either way, the progress bar is hidden and the menus are refreshed
                        // afterwards.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Applies cache service broadcasts about the displayed episode's url. The broadcasts cover
     * finished downloads, deletions, cancellations, errors and status changes. A LOADED broadcast
     * for either cache file only refreshes the menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {



                    // Only the displayed episode is updated. Other urls are left to their own
                    // screens.
                    if (url.equals(getCurrentUrl())) {
                        hideDownloadProgress();

                        updateCacheMenuItems();

                        showCacheState(
                                CacheItem.CacheState.DOWNLOADED);
                        // getPosition is asked only while the service is on this track. -1
                        // means no position is known, so only the DOWNLOADED status is recorded
                        // and the stored progress is kept.
                        if ((audioCacheService != null) && (playlist != null)) {
                            int currentPosition = -1;

                            if (isPlayingCurrent())
                                currentPosition = audioService.getPosition();

                            if (currentPosition == -1) {
                                // Only the status changes, so the stored progress is kept.
                                audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setProgressAndStatus(
                                        url,
                                        currentPosition,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                // After a deletion, a short message is shown first, then the real state is
                // restored.
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        // After 4500 ms, the status shows the playback state if the service is
                        // playing or paused, and the cache state otherwise, then the menus are
                        // refreshed.
                        if (handler != null)
                            handler.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (audioService != null) {
                                                if (audioService.isPlaying()) {
                                                    showCacheState(CacheItem.CacheState.PLAYING);
                                                } else if (audioService.isPaused()) {
                                                    showCacheState(CacheItem.CacheState.PAUSED);
                                                } else {
                                                    if (audioCacheService != null)
                                                        showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                                                }
                                            } else {
                                                if (audioCacheService != null)
                                                    showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                                            }

                                            updateCacheMenuItems();
                                        }
                                    }, 4500);

                        // The toast appears at once, while the status restore is delayed.
                        Toast.makeText(Podcast31226_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Shows CANCELLED and refreshes menus for the displayed episode.
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                        showCacheState(state);
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the url in FILE, not FROM_URI.
                url = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        String statusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");

                        if (statusString != null) {
                            // STATUS must name a CacheState constant. valueOf throws for unknown
                            // names.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            showCacheState(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to the two cache files this screen selects and merges.
                String filename = intent.getStringExtra(
                        "net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");

                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                (filename.equals("Podcast31226_cache.dat")))) {
                    updateCacheMenuItems();
                }
            }

        }
    }

    /**
     * Returns the seek bar and elapsed text to zero. It leaves the max and the total time as they
     * are.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the service's current state to the screen directly, without the player-type and
     * track checks used for broadcasts. showTrack calls it after switching episodes. It does
     * nothing while the service is not connected.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // For Playing, updateSeekBar below narrows the buttons to whether the service is on
            // this track.
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                String url = getCurrentUrl();
                CacheItem.CacheState state = stateFor(url,
                        CacheItem.CacheState.PLAYING);
                showCacheState(state);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();

                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                showCacheState(state);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();

                String url = getCurrentUrl();
                CacheItem.CacheState state = stateFor(url, CacheItem.CacheState.STOPPED);
                showCacheState(state);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                        if (audioItem.isRemote()) {
                            if ((audioCacheService == null) ||
                                    (!audioCacheService.isAvailable(
                                            audioItem.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                }
            }
        }
    }

    /**
     * Shows go-to-current when the service shares this playlist and the playlist's current index
     * differs from the displayed one. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGoToTrackItem() {
        boolean prevVisibility;

        if (goToCurrentTrackItem != null) {
            prevVisibility = goToCurrentTrackItem.isVisible();

            // currentTrackIndex -1 means nothing is displayed, so there is nothing to jump from.
            boolean visible = (audioService != null) && (currentTrackIndex != -1) &&
                    (isPlaylistActive() &&
                    (!isCurrentTrack()));

            if (prevVisibility != visible) {
                goToCurrentTrackItem.setVisible(visible);

                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Draws position and duration, then installs the drag listener. It needs the connected
     * service, and does nothing before that.
     */
    private void updateSeekBar() {
        // The view is always looked up again, which replaces the field cleared in onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        boolean playingItemInfo;

        if ((seekBar != null) && (audioService != null)) {

            playingItemInfo = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == currentTrackIndex));

            // Live values are used only when the service is prepared and on the displayed track of
            // the same playlist. Otherwise the stored cache progress is used.
            if (audioService.isPrepared() && (playingItemInfo)) {
                // The service duration is in milliseconds, matching the position values.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                {
                    String text;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.formatMillis(position);
                    } else {

                        seekBar.setProgress(0);
                        text = "0:00";
                    }


                    setCurrentTimeText(text);
                }
                // A duration of zero or less shows 0:00 as the total.
                String text = "0:00";
                int duration = audioService.getDuration();

                if (duration > 0) {
                    text = TimeFormatter.formatMillis(duration);
                }
                setTotalTimeText(text);
                // Restarts the once-a-second polling while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                String text;
                AudioItem audioItem = null;

                if (playlist != null)
                    audioItem = playlist.getItem(currentTrackIndex);

                // Shows the stored progress of the displayed item. Without a cache service or
                // item, the bar is simply zeroed.
                if ((audioCacheService != null) && (audioItem != null)) {
                    int currentPosition;

                    currentPosition = audioCacheService.getProgress(audioItem.uri);

                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.formatMillis(currentPosition);
                    } else {
                        seekBar.setProgress(0);

                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                }

            }

            // Only drags by the user are acted on. Programmatic setProgress calls also fire
            // onProgressChanged with fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    // The service seeks only when it plays the displayed track of
                                    // this playlist. In every case the text and stored progress
                                    // change, so a later play starts from the dragged point via
                                    // getSeekProgress.
                                    if (!((playlist != null)
                                            && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                            (audioService.currentTrackIndex == currentTrackIndex))) {
                                    } else {
                                        audioService.seekTo(progress);
                                    }

                                    // The drag position is in milliseconds, the same unit the
                                    // service and the cache use.
                                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                    if (audioCacheService != null)
                                        audioCacheService.setProgress(getCurrentUrl(), progress);
                                }
                            }
                        }
                    }
            );

            // The buttons show pause only when the service is playing this exact track.
            updatePlayButtons((audioService.isPlaying()) && (playingItemInfo));
        }
    }

    /**
     * Fixed type label reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Podcast Episode");
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        int resId;

        resId = R.string.Podcast31226_activity_title;

        return (getString(resId));
    }

    /**
     * Layout for the episode screen, whose music_controls stub onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Created and registered in onStart, and unregistered and set to null in onStop.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receives the cache service. On connect it selects the cache files and refreshes the
     * displayed item's status, progress and menus.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Marked bound before the null check, so onStop still unbinds even when the reference
            // is gone.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // selectCache picks the shared cache file, and requestMerge asks the service to
                // merge the podcast's own cache file.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31226_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        boolean restore = true;

                        if (audioService != null) {
                            // The service keeps its own progress for the track it is playing,
                            // so the cached progress is only restored for other tracks.
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (audioService.currentTrackIndex == currentTrackIndex)) {
                                restore = false;
                            }
                        }
                        // Restores the stored position only when the service is not playing this
                        // exact track.
                        if (restore)
                            restoreCacheProgress(audioItem.uri);
                    }
                    updateCacheMenuItems();
                }
            }
        }
    };
    /**
     * Draws the stored position for the url on the seek bar and elapsed text.
     */
    private void restoreCacheProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);

            // Only a positive stored position is drawn. Zero or no entry leaves the seek bar as it
            // was.
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }
}
