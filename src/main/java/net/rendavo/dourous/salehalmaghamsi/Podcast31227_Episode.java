/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. The activity binds to AudioService for playback
 * and to AudioCacheService for downloaded files, saved positions and per-URI cache states. It
 * binds both in onStart and unbinds them in onStop. Three local broadcast receivers registered in
 * onStart feed playback, position, track, download and cache events back into the screen, and each
 * drops events whose file is not the episode shown. The playlist, trackIndex and the two service
 * references are the shared state most helpers read; showTrack fills the views and ends by syncing
 * them with the service.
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
 * Detail screen for a single episode: the shown episode is always playlist item trackIndex, and
 * its URI, from getCurrentUri, is the key used for every cache-service query and for matching
 * incoming broadcasts.
 */
public class Podcast31227_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_PLAY_AND_DOWNLOAD = 11;
    /**
     * These ids are what onContextItemSelected switches on; addMenuItem uses them to avoid adding
     * the same entry twice.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Stays -1 until onCreate resolves it through ResourceLookup. Afterwards it is only read when
     * showTrack builds a name string from it.
     */
    int episodeId = -1;
    /**
     * Index into the playlist of the episode on screen, or -1 when none has been chosen. showTrack
     * only changes it when the playlist has an item at the new index. onSaveInstanceState stores
     * it under "Track" so the same episode comes back after recreation.
     */
    private int trackIndex = -1;

    /**
     * onCreateOptionsMenu removes the share item when this is false and pins it to the toolbar
     * with an icon when it is true.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so the value is shared by every instance. It gates the download context entries and
     * whether onPrepareOptionsMenu may show the download, cancel and delete items at all.
     */
    private static boolean downloadsEnabled;

    /**
     * These views are looked up lazily by the helpers that use them. onStop clears statusText and
     * seekBar so they are found again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private View buttonsLayout;

    /**
     * Captured in onCreateOptionsMenu and null until then. For that reason updateMenuItems,
     * updateGotoItem and onPrepareOptionsMenu check each one before touching it.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Either the playlist manager's current playlist or the instance held by the audio service.
     * Adopting the service's instance lets getCurrentIndex follow the track the service moves to.
     */
    private Playlist playlist;
    /**
     * audioServiceBinding marks a bind request in flight, so onStart does not bind a second time
     * before onServiceConnected runs. onStop resets both flags, which lets the next onStart bind
     * again.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same pairing as for the audio service: cacheServiceBinding blocks repeat binds and
     * cacheServiceBound records the callback. onStop clears both together.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last toolbar swatch other than -1, which onToolbarSwatchReady also paints onto the
     * controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * onStart overwrites this with the stored default. With STREAM, a downloadable item that is
     * not cached plays straight from its URI; with any other mode, startPlayback queues a download
     * instead.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Posts the delayed status restore after a cached file is deleted. It is created with the
     * activity, so it runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Used as-is by applyTheme whenever no swatch is given and the toolbar theme attribute
     * resolves to 0.
     */
    private int themeColor = -536870913;

    /**
     * Flipped on each blink tick, so the next tick applies the opposite visibility.
     */
    private boolean blinkVisible;

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it, so the time shows on one tick and
            // hides on the next. Until setCurrentTime has looked up the view, ticks do nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static, so one checker serves every instance. isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentReachability = new ParentChecker();

    // Click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Each listener is kept as a single instance so updatePlayPauseButtons can swap the buttons
     * container's click handler between them as playback starts and stops.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Callbacks
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Reconciles the screen's playlist with the service's. With a playlist of its own, the
        // screen either hands it to the service, adopts the service's matching instance, or leaves
        // another list's playback alone. Without one, it may adopt the service's list. Every
        // branch that gets the service sets audioServiceConnected.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder holding a reference to the service. If that
            // reference yields null, the method returns and the connection stays marked as not
            // connected.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // Runs before the playlist comparison, so the bar shows either the service's position
            // or the saved position straight away.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service has no list or an empty one, it receives
                // this one with player type 2. If it holds the same list, the screen adopts the
                // service's instance. If it holds a different list, that list is replaced only
                // when it is not preparing, playing or paused, so other audio keeps running.
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // Check if we're playing. IF so, let it play
                        if ((servicePlaylist.state == AudioService.PlaybackState.Preparing) ||
                                (servicePlaylist.state == AudioService.PlaybackState.Playing) ||
                                (servicePlaylist.state == AudioService.PlaybackState.Paused)) {
                            // Playing (or preparing) something else
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto-current-track item depends on the service's playlist, which is only
                // known now, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Let's see if we were previously playing in this playlist
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    // When the service is paused on the very track this screen shows, the blinking
                    // of the current time is stopped so the paused time stays readable.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                        // It's paused and on the same track we're looking at
                        stopBlinking();
                    }
                }
            } else {
                // With no list of its own, this screen adopts the service's list only if that list
                // is non-empty, was set with player type 2, and names this activity class. The
                // name must match activityClassName exactly or contain classNameFragment.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String s = getClass().getName();
                    if (s.equals(servicePlaylist.activityClassName) || s.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        // Shows the service's current index, which may differ from any index in
                        // the intent, so the screen matches what is loaded in the player.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the connection and the reference. The binding flag is reset in onStop.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // On connect, the cache service is pointed at the shared "audio_cache.dat" and asked to
        // merge this screen's own cache file. The shown item's status, saved position and menu
        // visibility are then refreshed, because all three depend on the cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // Set even when the service reference is null, so onStop still unbinds this
            // connection.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // onStart repeats this select-and-merge pair whenever the service is already
                // bound, so the caches are selected again after every restart.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31227_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);

                        // Don't restore the saved progress if this track is the one in the player
                        boolean isPlayingFragment = false;
                        if (audioService != null) {
                            // True only when the service holds the same playlist and sits on this
                            // index. In that case the bar is left to updateSeekBar and
                            // progressUpdater rather than to the saved position.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                                isPlayingFragment = true;
                            }
                        }
                        if (!isPlayingFragment) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which can only
                    // be read now that the service is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the default play mode loaded in onStart, so a tap follows the stored
            // preference, while the Stream context entry always streams.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Requires a playlist with a valid trackIndex, otherwise it does nothing. Local files always
     * play through the service, and live streams start nothing here. A downloadable item plays
     * from the cache if it is stored there. If not, it streams when the mode is STREAM and
     * otherwise queues a download. Each play path sends the seek bar position and saves it as the
     * item's progress first, so a reopened screen resumes there.
     */
    private void startPlayback(PlayMode playerType) {
        // Start the specified player
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                // The service gets this playlist and is activated before the PLAY intent arrives,
                // so the TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile()) {
                    // From local file
                    Intent playItem = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    // The value is in milliseconds, because showTrack sets the bar's max to the
                    // duration in seconds times 1000. For example, a bar at 90000 asks the service
                    // to start 90 seconds in.
                    int seekPosition = getSeekPosition();
                    playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    // The status is set at once rather than waiting for the STATE_CHANGED
                    // broadcast, so the text changes on the tap.
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    // startAudioService both starts the service and, if needed, binds to it, so
                    // the screen gets a reference even when the earlier bind from onStart has not
                    // connected yet.
                    startAudioService(playItem);
                } else if (audioItem.isLiveStream()) {
                    // Nothing is played for this kind of item
                } else if (audioItem.isDownloadable()) {
                    if (audioCacheService != null) {
                        String sourcePath = audioItem.uri;
                        // An item not in the cache has two outcomes: it is streamed in STREAM mode
                        // and downloaded in any other mode.
                        if (!audioCacheService.isAvailable(sourcePath)) {
                            // Not in local cache - Stream or Download
                            if (playerType == PlayMode.STREAM) {
                                Intent playItem = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The status defaults to STREAMING. When the service already has
                                // this same file loaded and reports local playback, PLAYING is
                                // shown instead.
                                CacheItem.CacheState checkState = CacheItem.CacheState.STREAMING;
                                if ((audioService != null) &&
                                        (isCurrentFile(audioService.getCurrentItem().uri))) {
                                    if (audioService.isLocalPlayback()) {
                                        checkState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                updateStatusText(checkState);
                                startAudioService(playItem);
                            } else {
                                // Pass it to the cache service to download.
                                if (canDownload(sourcePath)) {
                                    if (sourcePath != null) {
                                        if (sourcePath.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // The position is stored before the download starts,
                                                // so the copy can later resume from the current bar
                                                // position.
                                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                                if (!audioCacheService.download(sourcePath, true)) {
                                                    // A false return from download is reported as a
                                                    // failure to start.
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // In local cache - Play from cache
                            Intent playItem = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playItem.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // This mirrors the streaming case: PLAYING by default, but STREAMING
                            // when the service reports it is streaming this same file.
                            CacheItem.CacheState checkState = CacheItem.CacheState.PLAYING;
                            if ((audioService != null) &&
                                    (isCurrentFile(audioService.getCurrentItem().uri))) {
                                if (audioService.isStreaming()) {
                                    checkState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            updateStatusText(checkState);
                            startAudioService(playItem);
                        }
                    } else {
                        // Without a bound cache service, the screen cannot tell whether a
                        // downloadable item is stored, so it plays nothing and shows a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Pauses only when the service holds this list and sits on this track. On another episode's
     * screen the call does nothing, so that audio keeps playing. The cache entry is marked PAUSED
     * before the PAUSE intent goes out, so the status is already updated when the cache
     * broadcasts.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean isPlayingFragment = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                isPlayingFragment = true;
            }
            if (isPlayingFragment) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * STOPPED and READY clear the text, while every other state shows its own label. For example,
     * PAUSED shows its label and READY shows nothing.
     */
    private void updateStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheState != CacheItem.CacheState.STOPPED) &&
                    (cacheState != CacheItem.CacheState.READY)) {
                CharSequence statusMsg = cacheState.getLabel(this);
                statusText.setText(statusMsg);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Used for free text such as buffering, download progress and error messages, which have no
     * CacheState label.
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
     * Here -1 means no swatch. The color then comes from the toolbar theme attribute, or stays at
     * themeColor when that attribute resolves to 0. The color tints the play and pause images and
     * recolors the time, status, track and date texts, skipping any view the layout lacks.
     */
    private void applyTheme(int themeSwatch) {
        if (themeSwatch == -1) {
            // No swatch was found, so take the color from the toolbar theme
            int resIdColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resIdColor != 0) {
                themeColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, resIdColor));
            }
        } else {
            themeColor = themeSwatch;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(themeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * startService keeps the service running independently of the binding. A bind is only
     * requested when not yet connected, and the binding flag stops onStart from binding again.
     * When already connected, the seek bar is refreshed instead.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // Already bound: refresh the seek bar
            updateSeekBar();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeSwatch) {
        // A swatch of -1 leaves the controls and header backgrounds unchanged, while themeSwatch
        // is always handed to applyTheme, which treats -1 the same way.
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
            final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyTheme(themeSwatch);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called when the activity is reused. setIntent makes later getIntent calls in onStart see the
     * new extras. The manager's playlist replaces the current one only when it is not null. The
     * screen moves only if TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast31227_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast31227_activity_title);

        // Inflate the episode controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the episode controls before any button lookups, since the play,
        // pause and buttons views live in that layout. If inflation yields nothing, the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Both buttons and their container are registered for context menus, so a long press
            // opens the play and download entries built in onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);

            // Context menu
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            // Context menu
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            // Context menu
            registerForContextMenu(buttonsLayout);
        }

        // Look up the id of the podcast activity
        if (episodeId == -1) {
            // Looked up once. The -1 check keeps an already resolved id.
            episodeId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31227");
        }

        // Restore state (typically orientation change)
        if (savedInstanceState != null) {
            // The index survives recreation. onStart shows it once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives -1, and showTrack then ignores it unless the playlist has
                // an item at that index.
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31227_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // The ad is loaded here and again in onDelayedAdLoad, so the ad area can be filled on
        // either path.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme color
        applyTheme(-1);
    }

    /**
     * Does nothing if the playlist has no item at the index, so trackIndex keeps its old value.
     * Otherwise it fills the title, track number, date and description. It then refreshes status,
     * progress, duration and menus, and finally syncs with the service state.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                // Fill the UI with what we know about this item.
                String title = audioItem.title;
                String description = audioItem.description;
                String dateString = "";
                // A date the parser understands is shown relative to now, with minute resolution
                // and abbreviated month and relative words. If the parser returns null, the raw
                // string is shown. An empty or missing date hides the date view.
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    Date date = DateParser.parse(audioItem.date);
                    Date today = new Date();
                    if (date != null) {
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeTime.toString();
                    } else {
                        dateString = audioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The count is one-based. For example, index 0 in a playlist of 12 passes 1
                    // and 12 to the x_of_y format.
                    String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackNumberText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) textView.setText(description != null ? description : getString(R.string.no_description));

                textView = (TextView) findViewById(R.id.artist_heading);
                View underline = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist heading, underline and text are shown only for a non-empty artist
                // string. Otherwise all three are set to GONE.
                String artistsString = "";
                if (artistsString.length() > 0) {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistsString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateStatusFor(audioItem.uri);
                // The download bar is hidden unless this item is downloading, so a bar left over
                // from another track disappears. While the cache service is unbound, the status is
                // NONE and the bar is hidden too.
                CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the saved position for this URI when the cache service is bound and the
                // position is positive.
                restoreProgress(audioItem.uri);
                if (audioItem.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null) {
                        // Converts seconds to the bar's millisecond scale. For example, 1800
                        // seconds gives a max of 1800000.
                        int maxDuration = audioItem.duration * 1000;
                        seekBar.setMax(maxDuration);
                    }
                }

                updateGotoItem();
                updateMenuItems();
                // Runs last so the buttons, blinking and status reflect the service state after
                // the plain cache status above.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, episodeId)).append(")");
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The order is: fetch the playlist and show the saved or intent track, load the play mode,
     * bind the audio service, start and bind the cache service, register the three receivers, and
     * refresh the seek bar. Each receiver is registered only while its field is null. onStop
     * unregisters and clears them, so registrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31227_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // A saved index takes priority over the intent's TRACK_INDEX, so after recreation
                // the screen keeps the last episode shown.
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Restore the player's current settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service and start the cache service
        Intent intent = null;
        // The guard stops a second bind while a request is still pending from startAudioService or
        // an earlier onStart.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds.
            // BIND_IMPORTANT asks the system to treat it as important to this client.
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_IMPORTANT |
                    BIND_AUTO_CREATE);
        } else {
            // Already bound: the caches are selected and merged again, as onServiceConnected would
            // have done.
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.requestMerge("Podcast31227_cache.dat");
                }
            }
        }

        if (audioServiceReceiver == null) {
            // Covers playback state, now-playing text, position, track changes and errors, which
            // AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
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
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // The cache filter lists downloaded, status change, already cached, deleted, cancelled
            // and error events.
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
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

        // Brings the bar up to date with the service or the saved position, using whichever
        // references are already bound.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache
        AudioCacheService.requestSave(this, audioCacheService);

        // Remove the service connections
        if (audioServiceConnected) {
            // The flags and references are reset together, so the next onStart binds again from
            // scratch.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Remove the broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver field is cleared after unregistering, which lets onStart register a
            // fresh instance.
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

        // Cleared so the helpers look them up again after a restart. updateSeekBar re-finds the
        // bar on every call anyway.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Skips an id already in the menu, so a branch that adds the same entry twice still leaves
     * only one.
     */
    static private void addMenuItem(ContextMenu menu, int contextItemId, int resourceStringId) {
        if (menu.findItem(contextItemId) == null) {
            menu.add(Menu.NONE, contextItemId, Menu.NONE, resourceStringId);
        }
    }

    /**
     * The header is always set, but the entries need both the cache service and a playlist. A
     * remote item not in the cache gets download, cancel, stream, pause and stop entries as its
     * state allows. Any other item gets play, pause and stop. Rewind is added when the bar is past
     * 0, and Delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        // An item counts as remote and uncached only when the cache service does not report it
        // available. A remote file already downloaded falls to the play branch below.
        if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
            // Not in local cache - Stream or Download
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(contextMenu, MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = false;
            String source = getCurrentUri();
            if ((audioCacheService != null) &&
                    (audioCacheService.getStatus(source) != CacheItem.CacheState.STREAMING) &&
                    (audioCacheService.getStatus(source) != CacheItem.CacheState.DOWNLOADING) &&
                    (audioCacheService.getStatus(source) != CacheItem.CacheState.DOWNLOADED) &&
                    (audioCacheService.getStatus(source) != CacheItem.CacheState.PLAYING) &&
                    (audioCacheService.getStatus(source) != CacheItem.CacheState.PAUSED)) {
                canStream = true;
            }
            if (canStream) {
                addMenuItem(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // isCurrentTrackPlaying only checks that the service is on this track, so the
            // service's playing and paused flags decide between Pause and Stop.
            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // When the service is not bound, isCurrentTrackPlaying returns false, so Play is
            // always added.
            if (audioService == null) {
                if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                    addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                    addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears only when the bar is past the start. For example, a bar at 0 offers no
        // rewind.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isAvailable(getCurrentUri())) {
            addMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem audioItem;
        switch (menuItem.getItemId()) {
            // Same as a tap on play: the preferred mode is used.
            case MENU_PLAY: {
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_PAUSE: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case MENU_STOP: {
                // STOP is sent only when the service holds this playlist, whichever track it is
                // on.
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case MENU_REWIND: {
                // The service seeks to 0 and the saved progress of the playlist's current item is
                // zeroed. The bar is reset only when the service is on the track shown here.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENU_STREAM: {
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            // Each request gets a fresh code from IdGenerator so its pending play intent is
            // distinct. The cache service fires that intent once the download finishes. When
            // unbound, the same request goes out as a DOWNLOAD intent carrying AUTOPLAY and the
            // pending intent.
            case MENU_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int menuItemRequestCode = IdGenerator.nextId();
                        PendingIntent menuPendingIntent =
                                Podcast31227.createPendingPlayIntent(this,
                                        playlist,
                                        trackIndex,
                                        audioItem.title,
                                        menuItemRequestCode);
                        if (audioCacheService != null) {
                            // Tell the cache service to download it, and have it start playback
                            // when downloaded
                            audioCacheService.startDownload(getCurrentUri(), false, true, menuPendingIntent);
                        } else {
                            // Start the cache service downloading, then have it start playback when it's downloaded
                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", menuPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Plain download with autoplay off. The unbound path sends the equivalent
                    // intent with AUTOPLAY false.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service. Without one, the entry does nothing.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    // Deleting works bound or unbound: the unbound path sends a DELETE intent
                    // naming the current URI.
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are captured right after inflating so later code can toggle them without searching
        // the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handled cases return true directly. Share and preferences only build an intent and break, so
     * they share the startActivity call at the end. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;

        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A toast explains a playlist with no current
            // track (-1) or no playlist at all.
            case R.id.goto_current_track: {
                String errorString = "";
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    }
                    errorString = getString(R.string.no_current_track);
                } else {
                    errorString = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.rewind: {
                // Same rewind steps as the context entry: the service seeks to 0, the current
                // item's saved progress is zeroed, and the bar resets only when the service is on
                // this track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share: {
                // The share text is the title, with any present artist, album and parsed date in
                // parentheses, followed by a space and the URI. For example, with artist "Host",
                // no album and no date, the title "Intro" becomes "Intro (Host)" followed by the
                // URI. An unparseable date is left out.
                String shareText = "";
                String shareName = getTitle().toString();
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artistNames = audioItem.artist;
                        String albumName = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = ((artistNames != null) && (artistNames.length() > 0));
                        boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));
                        if (hasArtist || hasAlbum || hasDate) {
                            String titleExtras = title + " (";
                            if (hasArtist) {
                                titleExtras += artistNames;
                                if (hasAlbum) {
                                    titleExtras += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        titleExtras += ", " + DateUtils.formatDateTime(this,
                                                trackDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                titleExtras += albumName;
                                if (hasDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        titleExtras += ", " + DateUtils.formatDateTime(this,
                                                trackDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null) {
                                    titleExtras += DateUtils.formatDateTime(this,
                                            trackDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = titleExtras + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    // With a playlist loaded, the share name is whatever shareText holds, which
                    // stays empty when trackIndex has no item. Without a playlist, the activity
                    // title is used.
                    shareName = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareName));
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * The goto item is visible only when the service holds this playlist and that playlist's
     * current index is set and differs from the one shown. It is hidden while the service is
     * unbound.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean isCurrentPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    gotoCurrentTrackItem.setVisible(isCurrentPlayList && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Update any menu items with dynamic state/title
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            // "Not" in local cache - Download
            String source = getCurrentUri();
            boolean noLocalFile = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                noLocalFile = audioItem.isRemote() && !audioCacheService.isAvailable(source);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(noLocalFile && canDownload(source));
            }
            if (cancelDownloadItem != null) {
                // The menu uses queued-or-downloading for Cancel, while updateMenuItems uses
                // downloading only.
                cancelDownloadItem.setVisible(noLocalFile && isQueuedOrDownloading(source));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCacheService.isAvailable(getCurrentUri()));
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String source) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(source);
        }
        return cacheState;
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Compares against the playlist's own current index and does not check the service.
     */
    private boolean isCurrentTrack() {
        boolean isCurrentTrack = false;
        if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex)) {
            isCurrentTrack = true;
        }
        return isCurrentTrack;
    }

    /**
     * True whenever the service holds this playlist and its track index equals trackIndex,
     * whatever the playback state. Callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        boolean isCurrentTrackPlaying = false;
        if ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex)) {
            isCurrentTrackPlaying = true;
        }
        return isCurrentTrackPlaying;
    }

    /**
     * A null or empty name never matches, so an empty URI from a missing item cannot match an
     * empty broadcast extra.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }

    private boolean isDownloading(String source) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(source) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String source) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(source) == CacheItem.CacheState.QUEUED) ||
                (audioCacheService.getStatus(source) == CacheItem.CacheState.DOWNLOADING);
    }

    // Can it be downloaded?
    // If already queued, downloading, downloaded, or playing then "no"
    private boolean canDownload(String source) {
        // With no service, a download is never offered. Streaming, paused and other states still
        // allow one.
        if (audioCacheService == null) {
            return false;
        }
        return ((audioCacheService.getStatus(source) != CacheItem.CacheState.QUEUED) &&
                (audioCacheService.getStatus(source) != CacheItem.CacheState.DOWNLOADING) &&
                (audioCacheService.getStatus(source) != CacheItem.CacheState.DOWNLOADED) &&
                (audioCacheService.getStatus(source) != CacheItem.CacheState.PLAYING));
    }

    // Update all menu items with dynamic state/title
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {
            // "Not" in local cache - Download
            String source = getCurrentUri();
            boolean noLocalFile = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                noLocalFile = audioItem.isRemote() && !audioCacheService.isAvailable(source);
            }
            if (downloadItem != null) {
                boolean show = noLocalFile && (canDownload(source));
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Unlike onPrepareOptionsMenu, this shows Cancel only for DOWNLOADING and not for
                // QUEUED.
                boolean show = noLocalFile && (isDownloading(source));
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean show = (audioItem != null) && audioItem.isDownloadable() && audioCacheService.isAvailable(getCurrentUri());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The goto item is shown only when the service is bound, a track is shown, the service holds
     * this list, and the playlist's current index is not the shown one. The menu is rebuilt only
     * when visibility flips.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visibilityOld =
                    gotoCurrentTrackItem.isVisible();
            boolean visibilityNew = false;
            if ((audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !isCurrentTrack()) {
                visibilityNew = true;
            }
            if (visibilityOld != visibilityNew) {
                gotoCurrentTrackItem.setVisible(visibilityNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
     * receivers never match an empty string.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * While the cache service is unbound, this leaves the text unchanged rather than showing NONE.
     */
    private void updateStatusFor(String source) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(source);
            updateStatusText(cacheState);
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
     * Only a positive saved position moves the bar. A stored 0 leaves the bar and time as they
     * are.
     */
    private void restoreProgress(String source) {
        if (audioCacheService != null) {
            int audioProgress = audioCacheService.getProgress(source);
            if ((audioProgress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(audioProgress);
                setCurrentTime(TimeFormatter.formatMillis(audioProgress));
            }
        }
    }

    /**
     * Maps the service's overall playback state onto the buttons, blinking, bar and status; that
     * state is not checked against the shown track. Playing, Paused and Stopped end by setting a
     * status. Preparing and any other state return early.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            CacheItem.CacheState cacheState;
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    // Not playing a file to view. It's prepping it
                    // Check to see if it's appropriate to display a Buffering message
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            boolean buffering = true;
                            if ((audioCacheService != null) && audioCacheService.isAvailable(audioItem.uri)) {
                                buffering = false;
                            }
                            if (buffering) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // Returns here so updateStatusText cannot overwrite the buffering message just
                // set.
                return;
            }
            else {
                return;
            }
            updateStatusText(cacheState);
        }
    }

    /**
     * A real cache state wins, and only NONE falls back to the default. For example, a file
     * playing from the cache reports DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String source, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(source);
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Exactly one of the play and pause buttons is visible. The buttons container forwards taps to
     * the listener matching the hidden action: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            boolean showPlayButton = !isPlaying;
            playButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            boolean showPauseButton = isPlaying;
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looks the bar up on every call instead of reusing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isCurrentFile = false;
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                isCurrentFile = true;
            }
            // When the service is prepared on this track, the bar uses the service's duration and
            // position. Otherwise it shows the position saved in the cache. With no cache service
            // or item, the bar is set to 0 and the time text is left alone.
            if (audioService.isPrepared() && isCurrentFile) {
                seekBar.setMax(audioService.getDuration());
                int curPos = audioService.getPosition();
                if (curPos > 0) {
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.formatMillis(curPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The first update runs a second later and progressUpdater then reschedules
                    // itself while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (audioItem != null)) {
                    int originalProgress = audioCacheService.getProgress(audioItem.uri);
                    if (originalProgress > 0) {
                        seekBar.setProgress(originalProgress);
                        setCurrentTime(TimeFormatter.formatMillis(originalProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener replaces the old one on each call. A drag seeks the service only
            // when it is on this track, but it always updates the time and saves the position for
            // the shown URI.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isCurrentFile = false;
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                            isCurrentFile = true;
                        }
                        if (isCurrentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            // Save the progress for this file
                            audioCacheService.setProgress(getCurrentUri(), progress);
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

            // The pause button shows only while the service is playing this very track.
            updatePlayPauseButtons((audioService.isPlaying()) && isCurrentFile);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Needs the time view already looked up. After starting, the view is forced visible so the
        // first state is shown.
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    //region -- Broadcast Receivers --

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback state, position, track change and error broadcasts from the audio
         * service. Now-playing text changes are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playMode = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // Applies the state only for player type 2, with this screen's track as the
                // playlist's current index and the broadcast item equal to it. Any other state
                // change resets the screen to idle: progress 0, the play button shown and the time
                // blinking. valueOf throws for a state name not in PlaybackState and for null.
                if ((playMode == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // It's this player type, on the current list, and this is the
                    // index of the current item in that playlist...
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(),
                                CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(),
                                CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            // Not playing a file to view. It's prepping it
                            // Check to see if it's appropriate to display a Buffering message
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    boolean buffering = true;
                                    if ((audioCacheService != null) && audioCacheService.isAvailable(audioItem.uri)) {
                                        buffering = false;
                                    }
                                    if (buffering) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only when the new state is Playing.
                    playbackState = AudioService.PlaybackState.valueOf(stateText);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the file whose progress has changed.
                // If it's the current file, update the UI and save the current position
                String currentFilePlaying = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // Only the shown file's position moves the bar. It is also saved to the cache so a
                // later visit resumes there.
                if (isCurrentFile(currentFilePlaying)) {
                    int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFilePlaying, seekPosition);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the index differs and the service
                // holds this playlist.
                if ((trackIndex != Podcast31227_Episode.this.trackIndex) && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Just set the current status to indicate an error.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each branch acts only when FROM_URI is non-empty and equals the shown URI, so progress
         * for other downloads is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                    // A known total gives text with both sizes and a bar in the units from
                    // toProgressUnits. An unknown total (0) gives only the downloaded amount.
                    // Menus are refreshed either way.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKBytes = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKBytes = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKBytes);
                            downloadProgress.setProgress(progressKBytes);
                            // The bar disappears once progress reaches the total. For example, 500
                            // of 500 units hides it.
                            boolean isDownloading = progressKBytes < totalKBytes;
                            downloadProgress.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        // A non-empty error message is shown in the error_message format.
                        // Otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every file-specific branch acts only when its URI is non-empty and equals the shown one.
         * Cache-wide LOADED events refresh menus only for the two cache files this screen selects.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast31227_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file already in the cache end in the DOWNLOADED
                // state. The bar is hidden and menus refreshed.
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        // Carry over the seek position to the downloaded file
                        int progress = -1;
                        // -1 marks that no position is available because the service is not on
                        // this track; in that case only the status is updated.
                        if (isCurrentTrackPlaying()) {
                            // Only the service's own position for this track is carried over.
                            // Otherwise the stored progress is kept and only the status changes.
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressAndStatus(globalFilename,
                                    progress,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(globalFilename,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    // The deleted notice replaces the status for 4.5 seconds. The runnable then
                    // reads the service and cache state at run time to choose the text: playing,
                    // paused, or the cache's own status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the playback or cache status
                                CacheItem.CacheState cacheState;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                        updateStatusText(cacheState);
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                        updateStatusText(cacheState);
                                    } else if (audioCacheService != null) {
                                        cacheState = audioCacheService.getStatus(getCurrentUri());
                                        updateStatusText(cacheState);
                                    }
                                } else if (audioCacheService != null) {
                                    cacheState = audioCacheService.getStatus(getCurrentUri());
                                    updateStatusText(cacheState);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31227_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((globalFilename != null) &&
                        (globalFilename.length() > 0) &&
                        globalFilename.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status if this is the file we're viewing
                String globalFilename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if ((globalFilename != null) && (globalFilename.length() > 0) && globalFilename.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (statusString != null) {
                        // The extra carries a CacheState name. valueOf throws for a name outside
                        // the enum.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    //endregion

    // Updates the seek bar with the player's position once a second while playing
    private Runnable progressUpdater = new Runnable() {

        // Each run updates the bar for the shown track and reschedules itself one second later
        // while the service is playing. Pausing ends the chain after one last update. A cleared
        // seekBar, an unbound service, or a state that is neither playing nor paused stops it at
        // once.
        @Override
        public void run() {
            if ((seekBar == null) || (audioService == null) || (!(audioService.isPlaying() || audioService.isPaused()))) {
                return;
            }
            boolean isCurrentFile = false;
            // Another track's position is never written, though the chain keeps running while the
            // service plays it.
            if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
                isCurrentFile = true;
            }
            if (isCurrentFile) {
                int curPos = audioService.getPosition();
                if (curPos > 0) {
                    seekBar.setProgress((int) curPos);
                    setCurrentTime(TimeFormatter.formatMillis(curPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

}
