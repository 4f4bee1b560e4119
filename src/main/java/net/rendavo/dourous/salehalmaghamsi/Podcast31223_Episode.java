/*
 * Shows one podcast episode from a shared playlist and controls its playback and its offline
 * cached copy. In onStart it binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop undoes all of these. The service connections and receivers feed the
 * status line, seek bar, play/pause buttons and menus. They go through one shared set of fields
 * (playlist, trackIndex, the service references), with loadTrack as the central step that fills
 * the screen for an index. Either service may connect before or after a track is loaded, so each
 * connection callback repeats the syncing that loadTrack does.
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

public class Podcast31223_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate resolves it with ResourceLookup from the podcast class name;
     * loadTrack reads it back to build a name.
     */
    int podcastId = -1;
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();

    /**
     * Created during activity construction, so it posts to the main thread; the delete branch of
     * the cache receiver uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Null until taken from Podcast31223_PlaylistManager or from the bound AudioService. When the
     * service already holds an equal playlist, onServiceConnected replaces this field with the
     * service's own instance, so getCurrentIndex here follows the service's progress.
     */
    private Playlist playlist;
    private int accentColor = -536870913;

    private AudioService audioService;
    /**
     * Becomes true only once onServiceConnected has obtained a non-null service. The Binding flag
     * is set before bindService, so a second onStart does not bind again while a connection is
     * still pending. onStop clears both flags after unbinding.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    private AudioCacheService cacheService;
    /**
     * Same pairing as the audio flags: cacheServiceBinding guards against a second bind while one
     * is pending, and cacheServiceBound marks a delivered connection. onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Gates the Download entries in the context menu and the Download, Cancel and Delete entries
     * in onPrepareOptionsMenu. Being static, it is shared by every instance of this activity.
     */
    private static boolean downloadsEnabled;

    /**
     * Index into playlist of the episode on screen, or -1 while none is loaded. loadTrack sets it
     * only for an index that has an item, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;

    private boolean shareEnabled = false;
    /**
     * Mode used by the Play button and the Play context entry. It is read again from
     * PodcastPreferences on every onStart, so this initial value only applies until then.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The visibility the blink Runnable applies on its next run; each run applies it and then
     * flips it.
     */
    private boolean timeVisible;
    // toggles the current time text so that it blinks
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies timeVisible and then flips it, so successive runs alternate VISIBLE
            // and INVISIBLE. The null check covers runs that happen before any time text has been
            // looked up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

	// Options menu items
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These references are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

	/**
	 * Reconciles the activity's playlist with whatever the service is already playing, so that
	 * opening an episode does not interrupt another playlist that is in progress.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder asyncBinder = (ServiceBinder)binder;
            // The binder carries the service through a reference that can yield null. In that case
            // the method returns early and audioServiceConnected stays false.
            audioService = (AudioService)asyncBinder.serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;

            // Refreshes the seek bar first, because a position is only available now that the
            // service is known.
            updateSeekBar();

            if (playlist != null) {
                Playlist asyncPlaylist = audioService.getPlaylist();
                // There are four cases. If the service has no list, it gets ours. If it has an
                // equal list, we adopt its instance. If it has another list that is preparing,
                // playing or paused, that list is left alone. Otherwise the service is idle on
                // another list, and ours replaces it.
                if ((asyncPlaylist == null) || (asyncPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Sets the same player type value 2 that the state receiver and the
                    // no-playlist branch below compare against to recognise this kind of screen.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(asyncPlaylist)) {
                    // Taking the service's instance keeps one playlist object in use, so
                    // current-index checks in this class match the service's track changes.
                    playlist = asyncPlaylist;
                } else if ((asyncPlaylist.state == AudioService.PlaybackState.Preparing)
                        || (asyncPlaylist.state == AudioService.PlaybackState.Playing)
                        || (asyncPlaylist.state == AudioService.PlaybackState.Paused)) {
                    // leave the playlist the service is busy with
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The Go to current track entry depends on the service's playlist, so the options
                // menu is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // start blinking if paused on this track
                if (audioService != null) {
                    // Starts the blinking time only when the service is paused on the very episode
                    // shown. Example: shown track 3 and playlist current index 3, paused, with an
                    // equal item, so blinking starts.
                    if ((playlist.getCurrentIndex() == trackIndex)
                            && (audioService.state == AudioService.PlaybackState.Paused)) {
                        // it is possible that the service has a different AudioItem object
                        // but it represents the same item
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // the activity has no playlist; take the service's one if it belongs to this activity
                Playlist asyncPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's list only if it
                // is non-empty, uses player type 2, and names this activity, either by its full
                // class name or by containing classNameFragment. It then shows the service's
                // current track.
                if ((asyncPlaylist != null)
                        && (asyncPlaylist.size() > 0)
                        && (audioService.getPlayerType() == 2)) {
                    String className = Podcast31223_Episode.this.getClass().getName();
                    if (className.equals(asyncPlaylist.activityClassName)
                            || className.contains(asyncPlaylist.classNameFragment)) {
                        playlist = asyncPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Picks the shared cache file and merges this podcast's own cache file into it, then shows the
     * cached status and position of the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder asyncBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)asyncBinder.serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The order is select first, then merge. onStart repeats the same pair when the
                // service is already bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31223_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The stored progress is restored only when the service is not on this
                        // track; otherwise updateSeekBar has already shown the live position and
                        // the stored one would overwrite it.
                        boolean sameTrack = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (!sameTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31223_activity_title);

        // The music_controls stub is filled with the episode_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // being given a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already set. Registering it for a context menu
        // makes a long press offer the actions built in onCreateContextMenu.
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
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31223");
        }

        // Only the index is restored here. The episode itself is drawn in onStart once a playlist
        // is available, since a saved index takes priority there over the intent extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // If a playlist is present but no index was restored, the TRACK_INDEX extra chooses the
        // episode. loadTrack ignores -1 or any index with no item.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = this.getIntent();
            if (intent != null) {
                // grab the track index from the intent
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31223_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyAccentColor to use the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        applyAccentColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager only while this activity has none, so a
        // playlist adopted from the service in an earlier connection is kept.
        if (playlist == null) {
            playlist = Podcast31223_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // A remembered trackIndex, after rotation or a return to the screen, wins over the
            // intent extra, so the episode last viewed stays on screen rather than the one first
            // opened.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 2. The connection callback then reconciles
        // playlists as described in audioConnection.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. A started service keeps running after
        // onStop unbinds, so downloads continue while the screen is gone.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (cacheService != null)) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Podcast31223_cache.dat");
        }

        // Receivers are registered only while their field is null. onStop unregisters them and
        // nulls the fields, so each start/stop cycle registers each one exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) localBroadcastManager.registerReceiver(downloadReceiver, filter);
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
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Done last so that it sees the loaded track; it does nothing until the audio service is
        // connected, because it needs both the seek bar and audioService.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarAccentColor) {
        // A toolbar color of -1 leaves the control and header backgrounds unchanged, but the
        // accent color is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout w = (LinearLayout) findViewById(R.id.episode_header);
            if (w != null) {
                w.setBackgroundColor(this.toolbarColor);
            }
        }
        applyAccentColor(toolbarAccentColor);
    }

    /**
     * -1 means the color comes from the theme named by the toolbar_theme attribute. If that
     * attribute resolves to 0, accentColor keeps its previous value. Any other value is used as
     * given.
     */
    private void applyAccentColor(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(Podcast31223_Episode.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(Podcast31223_Episode.this, themeResId));
            }
        } else {
            accentColor = toolbarAccentColor;
        }

        // SRC_IN replaces the icon's colors with the accent while keeping its shape, so play and
        // pause take the accent color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31223_activity_title);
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
        return parentNavHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on the cache status of the shown episode and on whether the service is on
        // it. Nothing beyond the header is added until the cache service and playlist are both
        // present.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                // This branch covers a downloadable episode that is not cached yet; the else
                // branch covers cached or non-downloadable ones, which get no Stream entry.
                if ((playlistItem != null)
                        && (playlistItem.isDownloadable())
                        && !cacheService.isAvailable(getCurrentUri())) {
                    // Download & play and Download appear only while downloads are enabled and the
                    // cache status is not queued, downloading, downloaded or playing.
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    if (canStream(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isPlayingCurrentTrack being true implies audioService is non-null, so the
                    // isPlaying and isPaused calls after it are reached only with a service.
                    if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // do not allow "Stream" on local files
                    if (audioService == null) {
                        // With audioService null, isPlayingCurrentTrack is false, so the condition
                        // short-circuits and Play is added without touching the service.
                        if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind is offered only when the bar has moved past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete appears whenever the cache holds the file, in either branch above.
                if (cacheService.isAvailable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }

            }
        }
    }

    /**
     * Adds the entry only when no item with that id is present yet, so each id appears at most
     * once in the menu.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int unique, int content) {
        if (menu.findItem(unique) == null) {
            menu.add(Menu.NONE, unique, Menu.NONE, content);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids as used below: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
        // play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;

                // A new request code for each PendingIntent stops it from being matched to an
                // earlier one with an equal intent, which would otherwise be reused.
                int code = IdGenerator.nextId();
                PendingIntent autoPlay = Podcast31223.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
                if (cacheService != null) {
                    // Through the bound service when possible; otherwise the same URI, autoplay
                    // flag and PendingIntent are sent as a DOWNLOAD intent to the cache service.
                    cacheService.startDownload(getCurrentUri(), false, true, autoPlay);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", autoPlay);
                    startService(intent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Stream ignores the preferred mode and forces streaming, while Play (15) uses the
                // preferred playMode.
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds this playlist, so another playlist's
                // playback is never stopped from here.
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // isPlaylistActive has already confirmed audioService is non-null. The stored
                    // progress of the playlist's current item is also reset, so a later start
                    // begins at 0.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    // The visible bar and time are reset only when the service's track is the one
                    // on screen.
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the cases that break rather than return reach this point: download and play, stream
        // and play.
        getActivityTitleForAnalytics();
        return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateMenuItems and updateGotoItem can change visibility later
		// without waiting for the menu to be prepared again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		// Share is pinned to the action bar with an icon when sharing is enabled, and removed from
		// the menu otherwise.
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
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Jumps to the playlist's current index. -1 means the playlist has no current track,
            // and a toast says so.
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    Toast.makeText(Podcast31223_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast31223_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
		case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.rewind:
            // Same steps as the Rewind context entry: seek to 0, store progress 0 for the
            // playlist's current item, and reset the bar only if the shown track is the service's.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        cacheService.setProgress(playlistItem.uri, 0);
                    }
                }
                if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
		case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;
        case R.id.share:
            // Builds "title (artist, album, date) uri" using whatever of artist, album and date is
            // non-empty. Example: artist "A" and a parsable date give "T (A, <short date>) uri";
            // an album alone gives "T (Album) uri". A date that fails to parse is dropped, so a
            // date-only item whose date fails to parse yields "T () uri".
            String shareUrl = "";
            String contentHeader = getTitle().toString();
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null) {
                    String title = playlistItem.title;
                    String artist = playlistItem.artist;
                    String album = playlistItem.album;
                    String pubDate = playlistItem.date;
                    boolean hasArtist = ((artist != null) && (artist.length() > 0));
                    boolean hasAlbum = ((album != null) && (album.length() > 0));
                    boolean hasDate = ((pubDate != null) && (pubDate.length() > 0));
                    if (hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    shareUrl = title + " " + playlistItem.uri;
                }
                // Whenever a playlist exists, the header becomes shareUrl, which stays empty if no
                // item is at trackIndex. The activity title is used only when there is no
                // playlist.
                contentHeader = shareUrl;
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The header is placed into the listening_to string and sent as plain text through the
            // system chooser for ACTION_SEND.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, contentHeader));
            startActivity(intent);
            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track shows only when the service holds an equal playlist whose current
        // index is set and differs from the shown one. Example: current 4, shown 2 gives visible;
        // current 2, shown 2 gives hidden.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download actions require downloadsEnabled here, while updateMenuItems does not check it.
        // Both compute the same localFile test.
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // Items that are not downloadable, or are already cached, get no download or cancel
            // actions. Delete shows for a downloadable item that is in the cache.
            boolean localFile = ((playlistItem == null) || !playlistItem.isDownloadable() || (cacheService.isAvailable(uri)));
            if (downloadItem != null) {
                // Shown only for a downloadable, uncached item whose status is not queued,
                // downloading, downloaded or playing.
                downloadItem.setVisible(!localFile && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel covers both queued and downloading items; updateMenuItems shows it
                // for downloading ones only.
                cancelDownloadItem.setVisible(!localFile && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((playlistItem != null) && playlistItem.isDownloadable() && cacheService.isAvailable(getCurrentUri()));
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
	 * True when the service holds a playlist equal to this one, whatever track it is on;
	 * isPlayingCurrentTrack also requires the service's track to be the one shown.
	 */
	private boolean isPlaylistActive() {
        if ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
			return true;
		}
    	return false;
	}

    /**
     * Requires a connected service holding an equal playlist positioned on trackIndex. Pause,
     * rewind display and the seek bar listener all depend on this.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist asyncPlaylist = Podcast31223_PlaylistManager.getCurrentPlaylist();
            if (asyncPlaylist != null) {
                playlist = asyncPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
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
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // Stores the index, which may be -1, that onCreate reads back under "Track".
        savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the unbind below, so the cache service reference passed in is still set.
		AudioCacheService.requestSave(this, cacheService);

        // Unbinding happens only for connections actually delivered. References are nulled so that
        // callbacks still running after this point see no service.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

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

        // Clearing these forces a fresh lookup on the next use. With seekBar null, a pending
        // progressUpdater run stops instead of posting itself again.
        statusText = null;
        seekBar = null;
	}

    /**
     * False without a cache service. Otherwise true for every status except queued, downloading,
     * downloaded and playing, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * False without a cache service. Otherwise false while the item is streaming, downloading,
     * downloaded, playing or paused.
     */
    private boolean canStream(String uri) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return (status != CacheItem.CacheState.STREAMING)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING)
                && (status != CacheItem.CacheState.PAUSED);
    }
    
	/**
	 * Used for the Cancel entries in the context menu and in onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getStatus(url);
        return (status == CacheItem.CacheState.QUEUED)
                || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Counts only the active download state; updateMenuItems uses it, so a queued item gets no
     * Cancel from there.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;

        return cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The view is looked up lazily on first use and cached in totalTimeText.
     */
    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Every branch acts only when the broadcast concerns the episode now shown, compared against
     * getCurrentUri. Results go to the status line, progress bar and download menu entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the shared cache file or this podcast's file, the two names selected
            // and merged in the connection callback.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if ((filename != null)
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast31223_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // The length check matters because getCurrentUri returns "" when no track is
                // loaded; an empty URI extra would otherwise count as a match.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The status is stored with the current playback position, if there is one, so
                    // that playing the downloaded copy resumes where streaming was. A position of
                    // -1 means the service is not on this track, and then only the status is set.
                    if ((uri != null) && (cacheService != null) && (playlist != null)) {
                        int position = -1;
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // after 4.5 seconds the actual status is shown again
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the delay, the line shows Playing or Paused from the
                                // service, or else the cache's current status for the shown URI.
                                // The menu is then refreshed, since Delete should now be hidden.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setCacheStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setCacheStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31223_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String code = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (code != null) {
                        // The STATUS extra must be the exact name of a CacheState constant; any
                        // other text makes valueOf throw IllegalArgumentException.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(code);
                        setCacheStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the play/pause buttons, seek bar, status line and shown
     * track, but only for states that concern the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // The state applies only when it comes from player type 2, the service's item
                // equals this playlist's current item, and that current item is the episode shown.
                // Any other state resets this screen through the else branch.
                if ((playerType == 2)
                        && (playlist != null)
                        && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws for other
                    // text, and for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String currentUri = getCurrentUri();
                        // A cache status other than NONE wins over the playback default. Example:
                        // a downloaded file that starts playing shows the DOWNLOADED label, while
                        // an uncached stream shows PLAYING.
                        CacheItem.CacheState status = resolveCacheState(currentUri, CacheItem.CacheState.PLAYING);
                        setCacheStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String currentUri = getCurrentUri();
                        CacheItem.CacheState status = resolveCacheState(currentUri, CacheItem.CacheState.STOPPED);
                        setCacheStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // "Buffering" appears only for a downloadable item the cache does not
                            // hold, because a cached or local file needs no network buffering.
                            if ((item != null) && item.isDownloadable()
                                    && (cacheService == null || !cacheService.isAvailable(item.uri))) {
                                String buffering = Podcast31223_Episode.this.getString(R.string.buffering);
                                setStatusMessage(buffering);
                            }
                        }
                    }
                    // Playing may mean the service has moved to a track other than the one shown,
                    // so the Go to entry is re-checked.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state for another track or another player clears the progress, shows the
                    // Play button and stops blinking.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // Positions are in milliseconds, matching the seek bar's max set from the
                // duration.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        // Each position is also stored against the file's URI, which is how
                        // restoreCachedProgress can resume after the screen is reopened.
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                // The shown track follows the service to its new track when the service holds this
                // playlist. loadTrack ignores an index with no item.
                if ((index != trackIndex) && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is connected, as the ERROR cache label.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows file download broadcasts for the shown URI, showing byte progress and clearing the
     * bar when the download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
                    // With a known total, both "x of y" text and the progress bar are shown. If
                    // the total is 0 or missing, only the downloaded amount is shown and the bar
                    // is left as it is.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts go through toProgressUnits before reaching the int-based
                        // ProgressBar, with the same conversion applied to progress and total so
                        // their ratio holds.
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress broadcasts also refresh the menu, so Download and Cancel follow the
                    // status the cache reports for the URI.
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The seek bar takes its max and position from the service when the service is prepared on the
     * shown track, and otherwise from the progress stored in the cache. A listener is installed
     * that lets a user drag seek the service or just store a position. Nothing happens until both
     * the view and the service exist.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean sameTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex));
            // Live branch: the max is set to the service's duration before the position, so the
            // position is never clamped to an older max.
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh loop only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the service is not prepared on this track, the bar shows the position
                // stored in the cache for the item, or 0 when there is none.
                AudioItem item = ((playlist != null) ? playlist.getItem(trackIndex) : null);
                if (cacheService != null && item != null) {
                    int cachedPosition = cacheService.getProgress(item.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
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
                    // A drag seeks the service only when it is on this track. Either way the time
                    // label and the stored progress are updated, so a later Play starts from the
                    // dragged point through getSeekPosition.
                    if (fromUser && (audioService != null)) {
                        boolean sameTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex));
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {};
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {};
            });

            // Pause is shown only when the service is playing this exact track; otherwise Play is
            // shown.
            boolean sameTrackAndIsPlaying = audioService.isPlaying() && sameTrack;
            if (sameTrackAndIsPlaying) {
                setPlayPauseVisibility(true);
            } else {
                setPlayPauseVisibility(false);
            }
        }
    }

    /**
     * Refreshes bar and time every 1000 ms while the service plays the shown track. When the
     * service is on another track, the loop keeps running but leaves the bar alone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameTrack = ((playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.currentTrackIndex == trackIndex));
                if (sameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Posts itself again only while playing, so a pause, stop or a cleared seekBar
                // ends the loop after one more run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Puts the bar and current time back to zero, looking the bar up first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Unlike onPrepareOptionsMenu, this compares the shown track with the playlist's current index
     * through isCurrentTrack. The menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem == null) return;

        boolean currentVisible = gotoCurrentTrackItem.isVisible();
        boolean newVisible = ((audioService != null)
                && (trackIndex != -1)
                && (isPlaylistActive() && !isCurrentTrack()));
        if (currentVisible != newVisible) {
            gotoCurrentTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Brings the Download, Cancel and Delete entries up to date with the cache status of the shown
     * track. Without a cache service or playlist, all three are hidden.
     * supportInvalidateOptionsMenu is called only if some visibility changed, so repeated progress
     * broadcasts do not rebuild the menu each time.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if ((cacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        } else {
            String uri = getCurrentUri();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // An item counts as local when there is no item, it is not downloadable, or the cache
            // already holds it; local items never get Download or Cancel.
            boolean localFile = ((playlistItem == null) || !playlistItem.isDownloadable() || (cacheService.isAvailable(uri)));
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = !localFile && canDownload(uri);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = !localFile && isDownloading(uri);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = (playlistItem != null) && playlistItem.isDownloadable() && cacheService.isAvailable(getCurrentUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updated = true;
                }
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the episode at index and makes it the current trackIndex; an index with no item leaves
     * everything as it was. The text fields are filled first, then cache status and stored
     * position, duration, menus, and finally the live service state.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        trackIndex = index;

        String title = item.title;
        String text = item.description;
        String date = "";
        String pubDate = item.date;
        if ((pubDate != null) && (pubDate.length() > 0)) {
            // Parsable dates are shown relative to now with minute resolution and abbreviated
            // month; dates that fail to parse are shown as the raw string.
            Date date_ = DateParser.parse(pubDate);
            Date now = new Date();
            if (date_ != null) {
                date = DateUtils.getRelativeTimeSpanString(
                        date_.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                date = item.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex == -1) || (playlist == null)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            // The position is shown one-based. Example: trackIndex 2 in a playlist of 10 passes 3
            // and 10 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if ((date == null) || (date.length() <= 0)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            textView.setText((text == null) ? getString(R.string.no_description) : text);
        }

        TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
        View divider = (View)findViewById(R.id.artist_line);
        TextView artist = (TextView)findViewById(R.id.artist_text);
        String artistName = "";
        boolean hasArtist = (artistName.length() > 0);
        if (hasArtist) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText(artistName);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(item.uri);
        // Hides the download bar unless this item is downloading, so the previous episode's
        // progress does not stay on screen.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreCachedProgress(item.uri);
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                // item.duration is in seconds while the bar works in milliseconds. Example: 95 s
                // gives a max of 95000, matching the positions from the service.
                this.seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();
        // Runs last so that live service state overrides the cached status and position set just
        // above.
        syncWithService();
        getActivityTitleForAnalytics();
        String sessionName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
    }

    /**
     * Applies the service's current playback state to the buttons, blinking, progress and status
     * line, using the same rules as the state receiver.
     */
    private void syncWithService() {
        if (audioService == null) return;

        setPlayPauseVisibility(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            String currentUri = getCurrentUri();
            CacheItem.CacheState status = resolveCacheState(currentUri, CacheItem.CacheState.PLAYING);
            setCacheStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setCacheStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            String currentUri = getCurrentUri();
            CacheItem.CacheState status = resolveCacheState(currentUri, CacheItem.CacheState.STOPPED);
            setCacheStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable()
                        && (cacheService == null || !cacheService.isAvailable(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * visible means playing: Pause is shown and Play hidden, and a tap on the buttons area pauses.
     * When visible is false, Play is shown and a tap there starts playback.
     */
    private void setPlayPauseVisibility(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns "" rather than null when nothing is loaded, so callers can use equals directly; the
     * receivers also require a non-empty URI.
     */
    private String getCurrentUri() {
        if (playlist == null) return "";
        AudioItem currentItem = playlist.getItem(trackIndex);
        return (currentItem == null) ? "" : currentItem.uri;
    }

    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            setCacheStatusText(status);
        }
    }

    /**
     * STOPPED and READY blank the line; every other status shows its label.
     */
    private void setCacheStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED)
                    || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The bar hides once progress reaches max. Example: 50 of 100 is visible, while 100 of 100 is
     * gone.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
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
     * Only a positive stored position is shown, so an episode with no stored progress keeps
     * whatever the bar already shows.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int position = cacheService.getProgress(uri);
            if ((position > 0) && (getSeekBar() != null)) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when there is no bar; startPlayback passes
     * it as SEEK_TO.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Compares the shown track with the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentFile(String filename) {
        return ((filename != null)
                && (filename.length() > 0)
                && filename.equals(getCurrentUri()));
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent is sent. Nothing is sent when the
     * service is on another track or another playlist.
     */
    private void pausePlayback() {
        boolean sameTrack = (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
        if (sameTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Hands this playlist to the service, then picks how to play the shown item. Local files are
     * played directly. Live or non-downloadable items get nothing further. Without a cache
     * service, a toast is shown. Otherwise a cached copy is played, a stream is started in STREAM
     * mode, or a download is queued. Every play path passes the seek bar position as the start
     * point and stores it as progress.
     */
    private void startPlayback(PlayMode localPlayMode) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

        // Runs before the item checks, so the service takes this playlist even when no play intent
        // follows below.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile()) {
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            setCacheStatusText(CacheItem.CacheState.PLAYING);
            startPlaybackService(intent);
        } else if (item.isLiveStream() || !item.isDownloadable()) {
            // nothing to do for live streams and items that cannot be downloaded
        } else if (cacheService != null) {
            // The status says STREAMING if the service is still streaming this same file, and
            // PLAYING otherwise.
            boolean available = cacheService.isAvailable(item.uri);
            if (available) {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                int seekTo;
                seekTo = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                boolean sameTrack = (audioService != null)
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming();
                setCacheStatusText(sameTrack ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startPlaybackService(intent);
            } else if (localPlayMode == PlayMode.STREAM) {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                int seekTo;
                seekTo = getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                // The status says PLAYING if the service is already playing this file from a local
                // copy, and STREAMING otherwise.
                boolean sameTrack = (audioService != null)
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isLocalPlayback();
                setCacheStatusText(sameTrack ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startPlaybackService(intent);
            } else if (canDownload(item.uri)) {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // save the progress first so that playback resumes from it after the download
                        cacheService.setProgress(item.uri, getSeekPosition());
                        // Passes true where the Download actions pass false. A false result means
                        // the cache did not accept the request, and a toast reports it.
                        boolean submitted = cacheService.download(uri, true);
                        if (!submitted) {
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

    /**
     * Starting the service runs the intent's action. If not connected yet, the same intent is used
     * to bind, and the seek bar then updates in onServiceConnected; if already connected, it
     * updates at once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Returns NONE without a cache service; loadTrack uses it to decide whether to keep the
     * download bar.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        return state;
    }

    /**
     * The cache's status is used unless it is NONE or there is no service, in which case
     * defaultState is returned. Example: NONE with default STOPPED returns STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the blinker and
     * makes the time visible again, since a blink may have left it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up lazily, because onStop clears the field and the view may not have been
     * found yet.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Starts playback in the preferred mode for the shown track, the same as the Play context
     * entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
