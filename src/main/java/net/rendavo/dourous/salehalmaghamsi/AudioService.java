/*
 * Plays one playlist at a time on a single MediaPlayer. Screens drive it through start intents and
 * direct calls on the bound service, and it reports back through local broadcasts. A PLAY runs
 * through handlePlay, play and startTrack, waits up to two seconds for the cache binding if
 * needed, then goes through openAndPrepare, an asynchronous prepare and onPrepared to startPlayer.
 * onCompletion advances through playlist.next, and onError or fail drops to Stopped. Every state
 * change goes through setState, which mirrors it into playlist.state, broadcasts it and redraws or
 * removes the notification. Playlist managers on worker threads reach the running instance only
 * through the static hooks, which post to the main-thread handler.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer. The screens hand it their playlist with setPlaylist and
 * then send PLAY (with TRACK_INDEX, SEEK_TO in ms), PAUSE, STOP, NEXT or PREVIOUS intents; the
 * service answers with local broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, ERROR). A remote track that AudioCacheService holds is played from
 * its cached file, any other remote track is streamed, and an asset track is read from the
 * playlist's assets folder. While playing the service runs in the foreground with an ongoing
 * notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra: the constant names are part of the protocol. */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /**
     * Every action, extra and broadcast name below is built from this prefix, so changing it
     * changes the whole intent protocol at once.
     */
    private static final String PREFIX = "net.rendavo.dourous.salehalmaghamsi";

    /**
     * Actions handled by onStartCommand; the notification buttons send PREVIOUS, PLAY or PAUSE,
     * NEXT and STOP back through servicePendingIntent.
     */
    public static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    public static final String ACTION_START = PREFIX + ".audio.action.START";
    public static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";

    /**
     * Extras of PLAY: TRACK_INDEX and SEEK_TO default to -1 (current track, current position);
     * PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT make handlePlay wait for a playlist load.
     * TRACK_INDEX is also reused in TRACK_CHANGED.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + ".extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Extras of the broadcasts: STATE and PLAYER_TYPE and CURRENT_ITEM in STATE_CHANGED, FILE (the
     * item uri) and SEEK_POSITION (ms) in POSITION_CHANGED, ERROR_MESSAGE in ERROR.
     */
    public static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = PREFIX + ".extra.FILE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate, on Android O and later only, with low importance.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * One id for startForeground, notify and cancel, so the service never shows more than one
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x41756469;
    private static final long POSITION_INTERVAL_MS = 1000;
    /** How long a track start waits for the cache service before it streams anyway. */
    private static final long CACHE_BIND_TIMEOUT_MS = 2000;

    /** The created instance, for the static playlist hooks; guarded by AudioService.class. */
    private static AudioService runningInstance;

    /** Index in the playlist of the track being played, paused or prepared; -1 for none. */
    public int currentTrackIndex = -1;
    /** Set by the screen that drives the service (2) and echoed in STATE_CHANGED. */
    public int playerType;
    /**
     * Written only by setState, which also broadcasts and updates the notification.
     */
    public PlaybackState state = PlaybackState.Stopped;

    /**
     * Shared with the screens; setState and setPlaylist keep its state field in step with the
     * service.
     */
    private Playlist playlist;
    /**
     * Kept after stop and across playlist swaps; setPlaylist finds it again in a new list by uri.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; every call that needs prepared media checks
     * it.
     */
    private boolean prepared;
    private boolean streaming;
    /** Playback starts as soon as the media is prepared (false after PAUSE or STOP). */
    private boolean active;
    /**
     * Start position for the media being prepared; always at least 0, applied in onPrepared when
     * above 0 and then cleared.
     */
    private int pendingSeekMs;

    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private String awaitedPlaylistId;
    /**
     * Copies of the waiting PLAY's extras, used once when adoptPlaylist sees the awaited id.
     */
    private int awaitedTrackIndex;
    private int awaitedSeekMs;
    private String awaitedTitle;

    /**
     * Main-thread handler: the adopt hooks, the position ticks and the cache timeout all run here,
     * so fields need no locking.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Whether startForeground is in effect, so stopForeground(false) is called only when there is
     * something to detach.
     */
    private boolean foreground;

    /**
     * Null until the binding connects and after a disconnect; findCachedFile then returns null and
     * remote tracks stream.
     */
    private AudioCacheService cacheService;
    /**
     * bindService succeeded, so onDestroy must unbind.
     */
    private boolean cacheBound;
    /**
     * True from a successful bind until the first connection or timeout; while true, downloadable
     * tracks defer their open.
     */
    private boolean cacheBindPending;
    /**
     * At most one deferred open: a newer startTrack replaces it and stop clears it.
     */
    private Runnable afterCacheBound;

    /**
     * The deferred open runs on connection even when the binder is not a ServiceBinder for
     * AudioCacheService, so a waiting track starts with or without the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
            runAfterCacheBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBindPending stays false from here on, so later tracks open at once and stream.
            cacheService = null;
        }
    };

    /**
     * If the binding hasn't connected within CACHE_BIND_TIMEOUT_MS the deferred open runs anyway,
     * with no cacheService, so the track streams.
     */
    private final Runnable cacheBindTimeout = new Runnable() {
        @Override
        public void run() {
            runAfterCacheBound();
        }
    };

    /**
     * Reschedules itself once a second while playing prepared media; when the condition fails the
     * chain ends, and startPlayer starts a new one.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Losing focus, for good or for a while, pauses; ducking losses are ignored, and
            // regaining focus doesn't resume, so the user must PLAY again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    public AudioService() {
    }

    // ---- static hooks called by the PodcastNNNNN_PlaylistManager worker threads ----

    /** A playlist manager loaded a playlist: see adoptPlaylist. Any thread. */
    public static void onPlaylistLoaded(Playlist loaded) {
        postAdopt(loaded);
    }

    /** A playlist manager expanded a playlist: see adoptPlaylist. Any thread. */
    public static void onPlaylistExpanded(Playlist expanded) {
        postAdopt(expanded);
    }

    /**
     * Reads the instance under the lock, then hands the work to its main-thread handler; with no
     * running service or a null playlist the update is dropped.
     */
    private static void postAdopt(final Playlist newPlaylist) {
        final AudioService service;
        synchronized (AudioService.class) {
            service = runningInstance;
        }
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Main thread. A PLAY waiting for this playlist id plays now. Otherwise, when the service
     * plays a playlist with the same id, it switches to the new object, keeping the current track
     * (found by uri) and the user's shuffle and repeat modes. A new list that lacks the track being
     * played or paused is not adopted.
     */
    void adoptPlaylist(Playlist newPlaylist) {
        // The service may have been destroyed between the post and this run.
        synchronized (AudioService.class) {
            if (runningInstance != this) {
                return;
            }
        }
        // Index and seek are copied before the wait is cleared, then setPlaylist and play run as
        // if the PLAY had just arrived.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(newPlaylist.id)) {
            int index = awaitedTrackIndex;
            int seekMs = awaitedSeekMs;
            awaitedPlaylistId = null;
            awaitedTitle = null;
            setPlaylist(newPlaylist);
            play(index, seekMs);
            return;
        }
        // Only a different object with the same id as the held playlist replaces it; anything else
        // is ignored.
        if (playlist == null || playlist == newPlaylist || playlist.id == null || !playlist.id.equals(newPlaylist.id)) {
            return;
        }
        // For example, while track "a.mp3" is paused, a reloaded list without "a.mp3" is refused,
        // so the paused track stays with the list that holds it.
        if (currentItem != null && state != PlaybackState.Stopped && newPlaylist.indexOf(currentItem.uri) < 0) {
            return;
        }
        // Copied before setPlaylist, so the new list continues the user's modes.
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        int oldIndex = currentTrackIndex;
        setPlaylist(newPlaylist);
        // setPlaylist found the track again by uri; if an expanded list put two items before it,
        // index 3 becomes 5 and TRACK_CHANGED tells the screens.
        if (currentTrackIndex != oldIndex) {
            broadcastTrackChanged();
        }
    }

    // ---- actions ----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // ---- state for the screens ----

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played, paused or prepared (or last played); an empty item when none. */
    public AudioItem getCurrentItem() {
        // releasePlayer doesn't clear currentItem, so after stop this is the last track played.
        if (currentItem != null) {
            return currentItem;
        }
        // Falls back to the playlist's current item, then to an empty item; never null, so callers
        // read .uri directly.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    /** Playback position in ms, or -1 when no media is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no media is prepared or it has none (a live stream). */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** The current track comes from a cached file or the app's assets. */
    public boolean isLocalPlayback() {
        // A player whose source is set but still preparing already counts; releasePlayer resets
        // streaming, so no player means neither local nor streaming.
        return player != null && !streaming;
    }

    /** The current track is read from its URL. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * Whether playback starts as soon as the media is ready. Screens set it right after
     * setPlaylist; PLAY sets it, PAUSE and STOP clear it.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Without a playlist the mode is dropped.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The current track's title (or file name), a waiting PLAY's title, or the no_track text. */
    public String getNowPlayingText() {
        // While a PLAY waits for its playlist, its title takes precedence over the old track's.
        if (awaitedPlaylistId != null && awaitedTitle != null && awaitedTitle.length() > 0) {
            return awaitedTitle;
        }
        AudioItem item = getCurrentItem();
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (!item.isUnavailable()) {
            // A track without a title shows its last path segment, such as "lesson12.mp3" for
            // "audio/lesson12.mp3", or the whole uri when there is no segment.
            String name = Uri.parse(item.uri).getLastPathSegment();
            return name != null ? name : item.uri;
        }
        return getString(R.string.no_track);
    }

    /**
     * Makes the playlist the service's own. If it holds the current track (by uri), its current
     * index moves there and it takes the service's state; the previous playlist is marked Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The same object again changes nothing, so its index and state are kept.
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null) {
            // The old list is marked Stopped so screens still showing it don't show it as playing.
            playlist.state = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        // Stays -1 unless the current track is found in the new list.
        currentTrackIndex = -1;
        if (newPlaylist != null) {
            // For example, if "b.mp3" is playing and the new list holds it at 4, the list's
            // current index and currentTrackIndex become 4 and the list takes the Playing state.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem.uri) : -1;
            if (index >= 0) {
                newPlaylist.setCurrentIndex(index);
                currentTrackIndex = index;
                newPlaylist.state = state;
            }
            else {
                newPlaylist.state = PlaybackState.Stopped;
            }
        }
    }

    /** Seeks the prepared media, or sets where the media being prepared starts. */
    public void seekTo(int positionMs) {
        if (player != null && prepared) {
            player.seekTo(positionMs);
            broadcastPosition(positionMs);
        }
        else {
            // Negative positions become 0, which onPrepared treats as starting from the beginning.
            pendingSeekMs = Math.max(positionMs, 0);
        }
    }

    // ---- service ----

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so posts from worker threads run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.service_playback_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Cached copies are looked up in AudioCacheService; a track start waits for the binding.
        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        // If the bind fails, cacheBindPending is false and tracks never wait for the cache.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBindPending = cacheBound;
        // Published last, after handler exists, because postAdopt posts to service.handler.
        synchronized (AudioService.class) {
            runningInstance = this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder lets screens call the public methods directly; the player type is taken from
        // the bind intent if given.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivered or restarted null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Set before dispatch so the STATE_CHANGED that the action causes carries the new type.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // START only binds and sets the player type.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so adopt runnables already posted return early.
        synchronized (AudioService.class) {
            if (runningInstance == this) {
                runningInstance = null;
            }
        }
        // Removes the position ticks, the cache timeout and any pending adopt runnables in one
        // call.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (playlist != null) {
            playlist.state = PlaybackState.Stopped;
        }
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        foreground = false;
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist the service doesn't hold, with a load PendingIntent, waits for the
     * playlist manager to load it (onPlaylistLoaded). Otherwise TRACK_INDEX (-1: the current
     * track) plays from SEEK_TO.
     */
    private void handlePlay(Intent intent) {
        // -1 for both means the current track from where it is.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekMs = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY without a playlist id never waits; for example, id "p2" while holding "p1" waits
        // only if a load intent came with it.
        boolean otherPlaylist = playlistId != null && (playlist == null || !playlistId.equals(playlist.id));
        if (otherPlaylist && loadIntent != null) {
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            awaitedSeekMs = seekMs;
            awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
            // Screens show the awaited title at once, through getNowPlayingText.
            broadcastNowPlayingText();
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait and reports the playlist as unavailable.
                awaitedPlaylistId = null;
                broadcastError(getString(R.string.service_playlist_unavailable));
            }
            return;
        }
        // A PLAY for the held playlist, or without a load intent, cancels any earlier wait.
        awaitedPlaylistId = null;
        play(index, seekMs);
    }

    /** Plays the track at index (-1: the current one) from seekMs (-1: where it is). */
    private void play(int index, int seekMs) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.service_playlist_unavailable));
            return;
        }
        if (index < 0) {
            // Index -1 resolves to the loaded track, else to the playlist's current index, with -1
            // there becoming 0.
            index = currentTrackIndex >= 0 ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null || item.isUnavailable()) {
            broadcastError(getString(R.string.service_playback_error, String.valueOf(index)));
            return;
        }
        // Set before branching, so media still preparing starts as soon as it is ready.
        active = true;
        // Same index, same item and a loaded player that isn't stopped: resume instead of
        // reopening.
        if (player != null && index == currentTrackIndex && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            // The same track is loaded: resume it.
            if (seekMs >= 0 && state != PlaybackState.Playing) {
                seekTo(seekMs);
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    startPlayer();
                }
                else {
                    // Paused but not prepared means a PAUSE came during preparation; back to
                    // Preparing, and onPrepared starts it because active is now true.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index, item, seekMs);
    }

    /** NEXT (manual, so it always moves) or PREVIOUS. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Moves from the track actually loaded, not from another index the shared playlist may
        // hold.
        if (currentTrackIndex >= 0) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        if (forward) {
            playlist.next(Playlist.ExpansionSource.MANUAL);
        }
        else {
            playlist.previous();
        }
        active = true;
        int index = playlist.getCurrentIndex();
        // A skipped-to track always starts from the beginning.
        startTrack(index, playlist.getItem(index), 0);
    }

    private void startTrack(int index, AudioItem item, int seekMs) {
        // The old player is released before anything else, so its late callbacks fail the player
        // identity checks.
        releasePlayer();
        // Computed before currentTrackIndex and currentItem are overwritten.
        boolean changed = index != currentTrackIndex || !item.isSameAs(currentItem);
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        pendingSeekMs = Math.max(seekMs, 0);
        if (changed) {
            broadcastTrackChanged();
            broadcastNowPlayingText();
        }
        // Preparing is set before the open because openAndPrepare gives up when the state is
        // Stopped.
        setState(PlaybackState.Preparing);
        // Only downloadable tracks wait, and only while the cache binding is pending; assets and
        // other tracks open now.
        if (item.isDownloadable() && cacheBindPending) {
            afterCacheBound = new Runnable() {
                @Override
                public void run() {
                    openAndPrepare();
                }
            };
            // Each deferred start restarts the timeout.
            handler.removeCallbacks(cacheBindTimeout);
            handler.postDelayed(cacheBindTimeout, CACHE_BIND_TIMEOUT_MS);
        }
        else {
            openAndPrepare();
        }
    }

    /**
     * Runs on connection or timeout, whichever comes first; the second call finds nothing pending
     * and does nothing.
     */
    private void runAfterCacheBound() {
        cacheBindPending = false;
        handler.removeCallbacks(cacheBindTimeout);
        Runnable next = afterCacheBound;
        afterCacheBound = null;
        if (next != null) {
            next.run();
        }
    }

    /** Opens the current track (asset, cached file or URL) and prepares it asynchronously. */
    private void openAndPrepare() {
        AudioItem item = currentItem;
        // A stop or fail between the deferral and now cancels the open.
        if (item == null || state == PlaybackState.Stopped) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isLocalFile()) {
                // Asset path is the playlist folder plus the uri, such as "lessons/a.mp3"; openFd
                // throws for compressed assets, which ends in the catch below.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
                finally {
                    // Closing right after setDataSource is allowed; the player keeps its own
                    // reference to the file.
                    descriptor.close();
                }
                streaming = false;
            }
            else {
                String cachedPath = findCachedFile(item);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                    streaming = false;
                }
                else {
                    mediaPlayer.setDataSource(item.uri);
                    // A uri that isn't remote, such as a file path, counts as local playback.
                    streaming = item.isRemote();
                }
            }
            // Assigned before prepareAsync so onPrepared's identity check matches this player.
            player = mediaPlayer;
            prepared = false;
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            // prepareAsync can throw after the assignment, so player is cleared only if it already
            // points here.
            if (player == mediaPlayer) {
                player = null;
            }
            fail(getString(R.string.service_playback_error, getNowPlayingText()));
        }
    }

    /** The cached file of a downloadable track, if the cache has it and it still exists. */
    private String findCachedFile(AudioItem item) {
        if (cacheService != null && item.isDownloadable() && cacheService.isAvailable(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            // The cache may list a file that has since been deleted; then the track streams.
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player already replaced or released are ignored.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo(pendingSeekMs);
        }
        pendingSeekMs = 0;
        // active is false after a PAUSE during preparation; the media then waits, paused, at its
        // start position.
        if (active) {
            startPlayer();
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    private void startPlayer() {
        // Focus is requested on every start, including resumes.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single tick chain; posting without delay sends the first position
        // at once.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    /** At the end of a track: on to the next by the repeat and shuffle modes, or stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        handler.removeCallbacks(positionTick);
        // The final position is the duration, so progress displays reach the end.
        broadcastPosition(mediaPlayer.getDuration());
        // next(null) decides by the repeat and shuffle modes; when it refuses, playback stops and
        // the service stops itself.
        if (playlist != null && playlist.next(null)) {
            int index = playlist.getCurrentIndex();
            startTrack(index, playlist.getItem(index), 0);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail(getString(R.string.service_playback_error, getNowPlayingText()));
        }
        // Returning true means the player doesn't call onCompletion after the error.
        return true;
    }

    private void pause() {
        active = false;
        // Pausing while stopped or already paused only clears active.
        if (state == PlaybackState.Playing && player != null && prepared) {
            player.pause();
            handler.removeCallbacks(positionTick);
            broadcastPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // The media goes on preparing and then waits, paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        active = false;
        // Clears the playlist wait and the deferred open so nothing starts later; stopSelf ends
        // the started service, though bound screens keep it alive.
        awaitedPlaylistId = null;
        afterCacheBound = null;
        handler.removeCallbacks(positionTick);
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail(String message) {
        // Unlike stop, the service isn't stopped and focus is kept; screens get STATE_CHANGED
        // Stopped before ERROR.
        active = false;
        handler.removeCallbacks(positionTick);
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so getters report nothing prepared.
        prepared = false;
        streaming = false;
    }

    /** Keeps playlist.state in step, tells the screens and updates the notification. */
    private void setState(PlaybackState newState) {
        // Mirrored even when unchanged, so a just-set playlist takes the state; with no current
        // track the playlist keeps its own.
        if (playlist != null && currentTrackIndex >= 0) {
            playlist.state = newState;
        }
        // No broadcast or notification update when the state doesn't change.
        if (newState == state) {
            return;
        }
        state = newState;
        broadcastState();
        updateNotification();
    }

    // ---- notification ----

    private void updateNotification() {
        // Stopped removes the notification entirely and leaves the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            foreground = false;
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification notification = buildNotification();
        // Playing and Preparing keep the service in the foreground; Paused leaves a plain
        // notification the user can swipe away.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
        else {
            if (foreground) {
                // stopForeground(false) keeps the notification shown, and notify then redraws it
                // with the Play button.
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        // Tapping the notification opens the playlist's screen, if it names one.
        if (playlist != null && playlist.activityClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        // Each button has its own request code and action, so each has a PendingIntent of its own.
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.service_action_previous),
                servicePendingIntent(ACTION_PREVIOUS, 1));
        // The middle button toggles: Play when paused, Pause while playing or preparing.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.service_action_play),
                    servicePendingIntent(ACTION_PLAY, 2));
        }
        else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.service_action_pause),
                    servicePendingIntent(ACTION_PAUSE, 3));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.service_action_next),
                servicePendingIntent(ACTION_NEXT, 4));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.service_action_stop),
                servicePendingIntent(ACTION_STOP, 5));
        return builder.build();
    }

    private PendingIntent servicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    // ---- broadcasts ----

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category, since each category of an intent must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem is never null, so an empty item is sent when no track exists.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
    }

    private void broadcastPosition(int positionMs) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, positionMs);
        send(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // Screens read the new index from here; -1 means no track in the current playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        send(intent);
    }

    private void broadcastNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // The notification shows the new title, but isn't recreated once stopped.
        if (state != PlaybackState.Stopped) {
            updateNotification();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }
}
