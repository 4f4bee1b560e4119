/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line
 * and download or cache menus. In onStart it binds AudioService for playback and AudioCacheService
 * for download state and saved positions, and registers three local broadcast receivers; onStop
 * releases all of them. The playlist comes from Podcast31224_PlaylistManager or from the playback
 * service, and trackIndex picks the episode, so every URI lookup goes through getCurrentFileUri.
 * The screen refreshes when a service connects, when a broadcast arrives, and once a second from
 * progressUpdater while audio plays. Service bindings arrive asynchronously, so nearly every
 * method accepts either service reference being null.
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

public class Podcast31224_Episode extends AndromoActivity {
    /**
     * Gates the Download and Download-and-Play entries in both the context menu and
     * onPrepareOptionsMenu. While it is false, those entries stay hidden.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * A single checker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the source has not been looked up yet; onCreate resolves it through
     * ResourceLookup.getId only while it is still -1.
     */
    int sourceId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Index of the episode shown, or -1 before any is shown. showTrack sets it only when the
     * playlist has an item at the new index. It is saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the R.id.share branch of
     * onOptionsItemSelected cannot be chosen.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and context item 15. onStart replaces this default with the
     * value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created along with the activity; the DELETED broadcast handler uses it to restore the status
     * label after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the blink of the current-time text while playback is stopped, preparing or playing.
     * It is stopped only on pause.
     */
    private BlinkTimer blinkTimer;
    /**
     * Flipped on every blink tick after it has been applied. Starting from false, the first tick
     * hides the text and the second shows it again.
     */
    private boolean statusBlinkVisible;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * The four menu items below are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every updater checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Self-rescheduling tick that copies the service position onto the seek bar once a second
     * while playing.
     */
    private Runnable progressUpdater;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioCacheServiceConnection;
    /**
     * Each service has a pair of flags: bound means the connection callback arrived, and requested
     * means a bind call is pending. Together they keep onStart from binding twice before the first
     * connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    /**
     * Starting tint for the controls and text until applyToolbarColor resolves a colour; it is
     * kept when the theme lookup yields 0.
     */
    private int accentColor;
    private ServiceConnection audioServiceConnection;

    /**
     * Builds the service connections and runnables here because they are anonymous classes that
     * read and write this instance's fields.
     */
    public Podcast31224_Episode() {
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // seekBar is set to null in onStop, so a tick posted before the activity stopped
                // ends here. A stopped or unbound service also ends the loop.
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // The service may be playing a different playlist, or a different episode of
                    // this one. The bar is only moved when it is on exactly this track, but the
                    // loop keeps running while the service plays anything.
                    boolean isMyPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                    if (isMyPlaylist) {
                        final int pos = audioService.getPosition();
                        // A non-positive position shows "0:00" instead of being formatted, so a
                        // freshly prepared track starts at the left edge.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Reschedules only while playing, so pausing ends the loop after one more
                    // tick. Every updateSeekBar call also posts a tick, so several chains can run
                    // at once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
        this.audioServiceConnected = false;
        this.audioBindRequested = false;
        this.accentColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceReference is read. A null
                // result leaves cacheServiceBound true but skips all setup below.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;

                if (audioCacheService != null) {
                    // Selects the shared cache file first and then asks for the podcast's own
                    // cache file to be merged in. onStart repeats the same pair when the service
                    // is already bound.
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.requestMerge("Podcast31224_cache.dat");

                    // This callback can arrive before or after the playback connection, so
                    // audioService may still be null here.
                    if (playlist != null) {
                        final AudioItem audioItemAt = playlist.getItem(trackIndex);
                        if (audioItemAt != null) {
                            refreshCacheStatus(audioItemAt.uri);

                            boolean isCurrentPlaylistAndTrack;
                            if (audioService == null) {
                                isCurrentPlaylistAndTrack = false;
                            } else {
                                final boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                                isCurrentPlaylistAndTrack = isMyPlaylist;
                            }

                            // The saved position is restored only when the service is not on this
                            // track; otherwise the live position set by updateSeekBar wins.
                            if (!isCurrentPlaylistAndTrack) {
                                restoreCachedProgress(audioItemAt.uri);
                            }
                        }

                        // Download and delete visibility depends on cache availability, which is
                        // only known once this service is connected.
                        updateMenuVisibility();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Called when the service process goes away. cacheBindRequested stays as it was,
                // so onStart decides from these two flags whether to bind again.
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The timer may tick before setCurrentTimeText or startStatusBlink has looked the
                // view up.
                if (timeCurrentText == null) {
                    return;
                }
                int visibility;
                if (statusBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentText.setVisibility(visibility);
                statusBlinkVisible = !statusBlinkVisible;
            }
        });
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // If the reference yields null, the callback returns early. audioServiceConnected
                // then stays false, so startPlaybackService will try to bind again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                if (audioService == null) {
                    return;
                }

                audioServiceConnected = true;

                // Called before the playlist is reconciled, so on a first connection it may show
                // cached progress rather than live progress for this track.
                updateSeekBar();

                if (playlist != null) {

                    // Reconciles this screen's playlist with the one the service holds, so both
                    // work on one shared object or the service is handed ours.
                    final Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        // Same playlist: this screen adopts the service's instance, so current
                        // index and state changes made by the service are seen here directly.
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            playlist = svcPlaylist;
                        } else if (svcPlaylist.state != AudioService.PlaybackState.Preparing && svcPlaylist.state != AudioService.PlaybackState.Playing && svcPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Makes onPrepareOptionsMenu run again, so the go-to-current-track item
                    // reflects the now-known service playlist.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // The blink is stopped only when the playlist's current index is this
                        // track, the service is paused, and the paused item is this same episode.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.state == AudioService.PlaybackState.Paused) {
                                final AudioItem audioItem2 = playlist.getCurrentItem();
                                if (audioItem2 != null && audioItem2.isSameAs(audioService.getCurrentItem())) {
                                    stopStatusBlink();
                                }
                            }
                        }
                    }
                } else {
                    // No playlist was loaded from the manager, so this screen adopts the service's
                    // playlist. It does so only when the service uses player type 2 and its
                    // recorded activity class name equals this class name or contains its
                    // fragment, and then shows the service's current track.
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        final String name = Podcast31224_Episode.this.getClass().getName();
                        if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flags and reference are cleared; audioBindRequested is left unchanged.
                audioServiceConnected = false;
                audioService = null;
            }
        };
    }

    /**
     * Android menus accept duplicate ids, so each id is checked before adding; group and order are
     * both 0, so items appear in insertion order.
     */
    private static void addContextItem(final ContextMenu contextMenu, final int itemId, final int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * The empty string is rejected because getCurrentFileUri returns "" when no item is shown;
     * otherwise an empty extra would count as the current file.
     */
    private boolean isCurrentFile(final String s) {
        return s != null && s.length() > 0 && s.equals(getCurrentFileUri());
    }

    /**
     * True when the playlist's own current index, which the service may advance, is the displayed
     * track.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for example
     * NONE, CANCELLED or ERROR. It returns false whenever the cache service is unbound.
     */
    private boolean isDownloadable(final String s) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = audioCacheService.getStatus(s);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only the DOWNLOADING state counts here; a QUEUED item returns false, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(final String s) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(s) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Despite the name, this does not check playback state. It is true when the service holds this
     * playlist and its current track index equals trackIndex, whether that track is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(final String s) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = audioCacheService.getStatus(s);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Chooses one of four routes: a local file plays directly; a cached remote item plays from
     * cache; an uncached item streams in STREAM mode; otherwise it is queued for download. Live
     * streams and non-downloadable remote items get no action. Before choosing, the service is
     * always handed this playlist and put into the foreground.
     */
    private void playInMode(final PlayMode mode) {
        if (playlist != null) {
            // An index of -1 or one past the end stops here, so nothing is sent to the service.
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setForeground(true);
                }
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    Intent service = null;
                    if (audioItem.isLocalFile()) {
                        service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                        service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                        // The seek bar holds milliseconds, so dragging to 90000 starts playback 90
                        // seconds in. The same value is stored in the cache so the position
                        // survives leaving the screen.
                        final int seekPosition = this.getSeekPosition();
                        service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                        }
                        setStatusLabel(CacheItem.CacheState.PLAYING);
                        startPlaybackService(service);
                    } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isAvailable(audioItem.uri)) {
                                service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                                final int seekPosition = this.getSeekPosition();
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // Shows STREAMING when the service is already streaming this same
                                // file, and PLAYING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusLabel(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusLabel(CacheItem.CacheState.PLAYING);
                                }
                                startPlaybackService(service);
                            } else if (mode == PlayMode.STREAM) {
                                service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                                final int seekPosition = this.getSeekPosition();
                                service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The opposite case of the cached branch: PLAYING only when the
                                // service already plays this file from local storage, and
                                // STREAMING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                    setStatusLabel(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusLabel(CacheItem.CacheState.STREAMING);
                                }
                                startPlaybackService(service);
                            } else if (this.isDownloadable(audioItem.uri)) {
                                final String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Without external storage nothing is queued and a toast
                                    // explains why. A false result from download also produces a
                                    // toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, this.getSeekPosition());
                                        if (!audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started before it is bound, so it keeps running after this activity unbinds
     * in onStop. If a bind is needed, the connection callback will call updateSeekBar; otherwise
     * the seek bar is refreshed now.
     */
    private void startPlaybackService(final Intent service) {
        startService(service);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(service, audioServiceConnection, 1);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole buttons area also takes the matching
     * click: pause while playing, play otherwise. The views are looked up lazily because this can
     * run before or after onCreate has cached them.
     */
    private void setPlayPauseVisibility(final boolean playing) {
        int visibility;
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
            View.OnClickListener onClickListener;
            if (playing) {
                onClickListener = pauseClickListener;
            } else {
                onClickListener = playClickListener;
            }
            buttonsView.setOnClickListener(onClickListener);
        }
        if (playButton != null) {
            int visibility2;
            if (playing) {
                visibility2 = View.GONE;
            } else {
                visibility2 = View.VISIBLE;
            }
            playButton.setVisibility(visibility2);
        }
        if (pauseButton != null) {
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Only acts when the service is on this exact track; otherwise pausing would stop another
     * episode. The cache is marked PAUSED before the PAUSE request is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean serviceOnThisTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        serviceOnThisTrack = true;
                    }
                }

                if (serviceOnThisTrack) {
                    if (audioCacheService != null) {
                        audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                    }
                    startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
                }
            }
        }
    }

    /**
     * Fills every text view and status for the episode at the given index. An index with no item
     * is ignored and the current track stays, so callers can pass -1 from a missing extra. It ends
     * by refreshing cache status, saved progress, menus and play state.
     */
    private void showTrack(final int trackIndex) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                final String title = audioItem.title;
                final String description = audioItem.description;
                String s = "";
                // A date that parses is shown relative to now with one-minute resolution; a date
                // that cannot be parsed is shown as stored.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final Date parse = DateParser.parse(audioItem.date);
                    final Date date = new Date();
                    if (parse != null) {
                        s = DateUtils.getRelativeTimeSpanString(parse.getTime(), date.getTime(), 60000L, 327680).toString();
                    } else {
                        s = audioItem.date;
                    }
                }
                final TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                final TextView textView2 = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown as one-based, so index 0 in a five-item playlist passes 1 and 5 to the
                    // x_of_y format.
                    String text = getString(R.string.x_of_y, new Object[]{this.trackIndex + 1, playlist.size()});
                    if (textView2 != null) {
                        textView2.setText(text);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
                final TextView textView4 = (TextView) findViewById(R.id.date_text);
                if (s != null && s.length() > 0) {
                    if (textView4 != null) {
                        textView4.setText(s);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
                TextView textView6 = (TextView) findViewById(R.id.description_text);
                if (textView6 != null) {
                    // A null description shows no_description instead of leaving the previous
                    // episode's text.
                    textView6.setText((description == null) ? getString(R.string.no_description) : description);
                }
                final TextView textView7 = (TextView) findViewById(R.id.artist_heading);
                final View viewById = findViewById(R.id.artist_line);
                final TextView textView8 = (TextView) findViewById(R.id.artist_text);
                String s2 = "";
                if (s2.length() > 0) {
                    if (textView7 != null) {
                        textView7.setVisibility(View.VISIBLE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (textView8 != null) {
                        textView8.setText(s2);
                        textView8.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView7 != null) {
                        textView7.setVisibility(View.GONE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (textView8 != null) {
                        textView8.setVisibility(View.GONE);
                    }
                }
                this.refreshCacheStatus(audioItem.uri);
                // The download bar stays only while this file is downloading, so switching away
                // from a downloading episode hides it.
                if (this.getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                // Restores any saved position before the duration sets the bar's maximum; a value
                // above the old maximum may be clamped until updateSeekBar runs again.
                this.restoreCachedProgress(audioItem.uri);
                // The duration is stored in seconds but the seek bar works in milliseconds, so
                // 1800 seconds gives a maximum of 1,800,000. A duration of 0 leaves the total time
                // and maximum as they were.
                if (audioItem.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                this.updateGotoTrackItem();
                this.updateMenuVisibility();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.sourceId)).append(")");
            }
        }
    }

    /**
     * A colour of -1 means take the tint from the theme's toolbar_theme attribute; if that
     * attribute is absent (0), accentColor keeps its previous value. The tint is then applied to
     * both buttons and all accent text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        final TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
        final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
        final TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        final TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(accentColor);
        }
    }

    /**
     * STOPPED and READY show an empty line, so an idle episode has no status text. Every other
     * state shows its own label.
     */
    private void setStatusLabel(final CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * statusText is set to null in onStop, so this and the two setters below look the view up
     * again after a restart.
     */
    private void setStatusText(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Leaves the label unchanged while the cache service is unbound.
     */
    private void refreshCacheStatus(final String s) {
        if (audioCacheService != null) {
            this.setStatusLabel(audioCacheService.getStatus(s));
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
     * The bar hides itself once progress reaches the maximum: 40 of 100 shows it, and 100 of 100
     * hides it.
     */
    private void updateDownloadProgress(final int n, final int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(n);
            int visibility;
            if (n < max) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            downloadProgress.setVisibility(visibility);
        }
    }

    // Stores the current playback position (if known) together with the new cache status
    private void setCacheProgressAndStatus(final String uri, final CacheItem.CacheState cacheState) {
        // The position is taken only when the service is on this track; -1 marks "unknown", and
        // then only the status is stored so a saved position is not overwritten.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, cacheState);
                return;
            }
            audioCacheService.setStatus(uri, cacheState);
        }
    }

    /**
     * Only a positive saved position is shown; 0 or no entry leaves the seek bar as it was instead
     * of resetting it.
     */
    private void restoreCachedProgress(final String s) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(s);
            if (progress > 0 && this.getSeekBar() != null) {
                seekBar.setProgress(progress);
                this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Shown when the service holds this playlist but its current index is a different episode. The
     * menu is invalidated only when visibility actually changes, and onPrepareOptionsMenu then
     * applies its own rule.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            boolean visible2;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !this.isCurrentTrackSelected()) {
                visible2 = true;
            } else {
                visible2 = false;
            }
            if (visible != visible2) {
                gotoCurrentTrackItem.setVisible(visible2);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only if one
     * changed. The invalidation runs onPrepareOptionsMenu, which sets these items again under its
     * own rules, including the downloadOptionsEnabled gate and a queued-or-downloading test for
     * cancel.
     */
    private void updateMenuVisibility() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem audioItem = playlist.getItem(this.trackIndex);
            // Download and cancel both require a downloadable item that is not yet in the cache;
            // delete requires the opposite.
            final boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isAvailable(currentFileUri);
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean show = downloadable && this.isDownloadable(currentFileUri);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible = this.cancelDownloadItem.isVisible();
                final boolean show = downloadable && this.isDownloading(currentFileUri);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible = this.deleteItem.isVisible();
                final boolean show = audioItem != null && audioItem.isDownloadable() && audioCacheService.isAvailable(this.getCurrentFileUri());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void stopStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * The text is made visible at once, so the blink starts from a shown state. Nothing happens if
     * the current-time view has not been looked up yet.
     */
    private void startStatusBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops or another track takes over, so the bar and text return to the
     * start.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers check that
     * their extra is non-empty before comparing, so "" never matches.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(final String s) {
        CacheItem.CacheState cacheState;
        if (this.audioCacheService != null) {
            cacheState = this.audioCacheService.getStatus(s);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        return cacheState;
    }

    /**
     * The cache state wins unless it is NONE. For example, a DOWNLOADED file with fallback PLAYING
     * shows DOWNLOADED, while a file the cache does not know shows the fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(final String s, final CacheItem.CacheState cacheState) {
        CacheItem.CacheState cacheState2;
        if (this.audioCacheService != null) {
            cacheState2 = this.audioCacheService.getStatus(s);
        } else {
            cacheState2 = CacheItem.CacheState.NONE;
        }
        CacheItem.CacheState cacheState3;
        if (cacheState2 != CacheItem.CacheState.NONE) {
            cacheState3 = cacheState2;
        } else {
            cacheState3 = cacheState;
        }
        return cacheState3;
    }

    /**
     * Pulls the current state straight from the service and applies the same per-state rules as
     * the STATE_CHANGED broadcast. The play and pause buttons follow isPlaying, whichever track
     * the service is on.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            boolean playing = this.audioService.isPlaying();
            this.setPlayPauseVisibility(playing);

            final AudioService.PlaybackState playbackState = this.audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.startStatusBlink();
                this.setStatusLabel(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                this.stopStatusBlink();
                this.setStatusLabel(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.startStatusBlink();
                this.setStatusLabel(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                this.startStatusBlink();
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isAvailable(audioItem.uri))) {
                        this.setStatusText(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Unlike getSeekBar, this always looks the bar up again, so it picks up a view recreated after
     * onStop.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null && this.audioService != null) {
            boolean isMyPlaylist = playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.audioService.currentTrackIndex == trackIndex;
            // Live progress is used only when the service has prepared this exact track; otherwise
            // the saved cache position is shown.
            if (this.audioService.isPrepared() && isMyPlaylist) {
                // Report progress from the service
                this.seekBar.setMax(this.audioService.getDuration());
                String text;
                final int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.formatMillis(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                this.setCurrentTimeText(text);

                // A duration of 0 or less shows "0:00" rather than a formatted length.
                int duration = this.audioService.getDuration();
                text = "0:00";
                if (duration > 0) {
                    text = TimeFormatter.formatMillis(duration);
                }
                this.setTotalTimeText(text);

                // Start timer loop for UI progress updates if playing
                if (this.audioService.isPlaying()) {
                    // Each call posts another tick, and the tick keeps rescheduling itself while
                    // playback continues.
                    this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                String s = "0:00";

                // Not the active track - show cached progress if available, otherwise 0
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                // With no cache service or no item the bar resets to 0, but the time text keeps
                // whatever it showed before.
                if (this.audioCacheService != null && audioItem != null) {
                    int cachedProgress = this.audioCacheService.getProgress(audioItem.uri);
                    if (cachedProgress > 0) {
                        this.seekBar.setProgress(cachedProgress);
                        s = TimeFormatter.formatMillis(cachedProgress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(s);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // Listen for user seek
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags are acted on, so setProgress calls from the updater do not
                    // feed back into seekTo. The position is saved to the cache even when another
                    // track is playing, so the next play of this episode starts from the dragged
                    // point.
                    if (fromUser && Podcast31224_Episode.this.audioService != null) {
                        boolean serviceOnThisTrack;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            serviceOnThisTrack = true;
                        } else {
                            serviceOnThisTrack = false;
                        }
                        if (serviceOnThisTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Show pause button while audio is playing
            final boolean playing = audioService.isPlaying();
            boolean visible2;
            // Pause shows only when the service plays this exact track; playback of another
            // episode leaves the play button visible.
            if (playing && isMyPlaylist) {
                visible2 = true;
            } else {
                visible2 = false;
            }
            this.setPlayPauseVisibility(visible2);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31224_activity_title);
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
        // Parent screens come from a string-array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return Podcast31224_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match the items added in onCreateContextMenu: download and play, download,
     * cancel, stream, play, pause, stop, rewind and delete. Unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        Intent downloadIntent;
        switch (menuItem.getItemId()) {
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code keeps each PendingIntent distinct, so an earlier download's
                // autoplay intent is not reused or overwritten.
                final int requestCode = IdGenerator.nextId();
                final PendingIntent downloadIntent2 = Podcast31224.createDownloadIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);

                if (audioCacheService != null) {
                    // Service is available: enqueue download with autoplay via custom PendingIntent
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, downloadIntent2);
                } else {
                    // Service not bound yet: start it with autoplay PendingIntent
                    Intent startIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // With the cache service unbound, the same request goes through an explicit
                    // DOWNLOAD intent carrying the URI, the autoplay flag and the PendingIntent.
                    startIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    startIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                    startIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", downloadIntent2);
                    startService(startIntent);
                }
                this.getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(this.getCurrentFileUri(), false);
                } else {
                    downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentFileUri());
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }
            case 14: {
                // Streams whatever the preference says, while item 15 below uses the preferred
                // mode.
                this.playInMode(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playInMode(this.playMode);
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause is sent only when the service is on this track; otherwise the selection is
                // consumed and nothing happens.
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                    break;
                }
                break;
            }
            case 17: {
                if (this.isPlaylistActive()) {
                    final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                    break;
                }
                break;
            }
            case 18: {
                if (this.isPlaylistActive()) {
                    // Rewinds the service and clears the saved position of the playlist's current
                    // item, which may differ from the shown episode. The seek bar here resets only
                    // when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem2 = playlist.getCurrentItem();
                        if (audioItem2 != null) {
                            audioCacheService.setProgress(audioItem2.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null) {
                        if (this.isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    }
                    break;
                }
                break;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    // With the cache service unbound, the delete request is sent as an explicit
                    // DELETE intent carrying the URI.
                    downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(downloadIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast31224_activity_title);

        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the episode controls into the stub; an inflated id of -1 keeps the layout's
            // own view ids, so R.id.play and R.id.pause can be found below.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering each control for a context menu means a long press opens the menu built
            // in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (this.sourceId == -1) {
            // The lookup key is the podcast activity's fully qualified class name.
            this.sourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31224");
        }

        if (bundle != null) {
            // getInt returns 0 when "Track" is missing, so a bundle without it selects the first
            // episode. The index is shown here only if a playlist already exists; otherwise
            // onStart shows it.
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null) {
                if (this.trackIndex != -1) {
                    this.showTrack(this.trackIndex);
                }
            }
        }

        if (this.playlist != null) {
            // When no index was restored, the launch intent's TRACK_INDEX is used and the playlist
            // is reloaded from the manager; showTrack ignores -1.
            if (this.trackIndex == -1) {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    this.playlist = Podcast31224_PlaylistManager.getLoadedPlaylist();
                    this.showTrack(intExtra);
                }
            }
        }

        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        this.setVolumeControlStream(3);

        // -1 asks applyToolbarColor for the theme colour until onToolbarSwatchReady supplies a
        // real one.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from live state, so it works only once the cache service is bound
     * and a playlist exists. There are three cases: an uncached downloadable item; an item that is
     * cached, local or not downloadable and is not playing now; and that same kind of item while
     * it plays. Rewind and delete are added after those cases.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            final AudioItem audioItem = playlist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isAvailable(this.getCurrentFileUri())) {
                // Download offers need the static gate and a cache state that allows a new
                // download; cancel is offered for both queued and running downloads.
                if (Podcast31224_Episode.downloadOptionsEnabled && this.isDownloadable(this.getCurrentFileUri())) {
                    // Offer "Download and Play" and "Download Only" options
                    addContextItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                    addContextItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming if not locally cached
                final String currentFileUri = this.getCurrentFileUri();
                boolean notCached = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheState status = audioCacheService.getStatus(currentFileUri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused in the cache. For example, a QUEUED item still
                    // offers Stream.
                    if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED) {
                        notCached = false;
                    } else {
                        notCached = true;
                    }
                }
                if (notCached) {
                    addContextItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isPlayingCurrentTrack()) {
                    if (audioService.isPlaying()) {
                        addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else if (this.audioService == null || (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying())) {
                addContextItem(contextMenu, 15, R.string.audio_context_menu_play);

                if (this.audioService != null) {
                    if (this.isPlayingCurrentTrack()) {
                        if (this.audioService.isPlaying()) {
                            addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        if (this.audioService.isPlaying() || this.audioService.isPaused()) {
                            addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            } else {
                addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind appears only when the seek bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isAvailable(this.getCurrentFileUri())) {
                addContextItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the cache-related items so updateMenuVisibility and onPrepareOptionsMenu can toggle
     * them later. The final call goes to a base-class overload with two extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate once the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when this activity is reused for a new episode. setIntent keeps later getIntent calls
     * in onStart in step. A missing TRACK_INDEX keeps the current episode.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            final Playlist loadedPlaylist = Podcast31224_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                this.showTrack(intExtra);
            }
        }
    }

    /**
     * Only preferences and share fall through to startActivity at the end; every other branch
     * returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentFileUri());
                } else {
                    final Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false);
                } else {
                    final Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentFileUri());
                    downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    // -1 means the playlist has no current track, which is reported with a toast
                    // instead of showing an empty screen.
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, 1).show();
                    return true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return true;
                }
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null) {
                        if (this.isPlayingCurrentTrack()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out missing parts and their
                // commas. For example, artist A, no album and a parseable date give "Title (A,
                // <formatted date>) <uri>". A date that cannot be parsed is left out.
                String s = "";

                String s4 = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem audioItem2 = this.playlist.getItem(this.trackIndex);
                    if (audioItem2 != null) {
                        String s5 = audioItem2.title;
                        final String artist = audioItem2.artist;
                        final String album = audioItem2.album;
                        final String dateString = audioItem2.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = dateString != null && dateString.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String s6 = String.valueOf(s5) + " (";
                            if (hasArtist) {
                                String s7 = String.valueOf(s6) + artist;
                                if (hasAlbum) {
                                    s7 = String.valueOf(s7) + ", " + album;
                                }
                                s6 = s7;
                                if (hasDate) {
                                    final Date parse = DateParser.parse(dateString);
                                    s6 = s7;
                                    if (parse != null) {
                                        s6 = String.valueOf(s7) + ", " + DateUtils.formatDateTime(this, parse.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                String s8 = String.valueOf(s6) + album;
                                s6 = s8;
                                if (hasDate) {
                                    final Date parse2 = DateParser.parse(dateString);
                                    s6 = s8;
                                    if (parse2 != null) {
                                        s6 = String.valueOf(s8) + ", " + DateUtils.formatDateTime(this, parse2.getTime(), 524304);
                                    }
                                }
                            }
                            s5 = s6;
                            // The date-only case: nothing precedes the date inside the
                            // parentheses, so no comma is added.
                            if (!hasArtist && !hasAlbum && hasDate) {
                                final Date parse3 = DateParser.parse(dateString);
                                s5 = s6;
                                if (parse3 != null) {
                                    s5 = String.valueOf(s6) + DateUtils.formatDateTime(this, parse3.getTime(), 524304);
                                }
                            }
                            s5 = String.valueOf(s5) + ")";
                        }
                        final String string2 = String.valueOf(s5) + " ";
                        s = String.valueOf(string2) + audioItem2.uri;
                    }
                    s4 = s;
                }
                // The composed text goes into the listening_to format and is sent as plain text
                // through the standard SEND action.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{s4}));
                break;
            }
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    // Stop is sent only when the service holds this playlist, so another podcast's
                    // playback is not stopped from here.
                    final Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after every invalidation and recomputes the items from scratch. Go-to-current-track
     * needs the service on this playlist with a current index other than the shown one. The
     * download items also need downloadOptionsEnabled, otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(same && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (Podcast31224_Episode.downloadOptionsEnabled && audioCacheService != null && playlist != null) {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem audioItem = playlist.getItem(this.trackIndex);
            final boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isAvailable(currentFileUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.isDownloadable(currentFileUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(currentFileUri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && this.audioCacheService.isAvailable(this.getCurrentFileUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back under the same key in onCreate.
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Work runs in a fixed order: load the playlist and show a track, read the play mode, bind
     * playback, start and bind the cache, register receivers, then refresh the seek bar. Each bind
     * is guarded by its bound and requested flags, so a repeated onStart before a connection
     * arrives does not bind twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31224_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        this.showTrack(intExtra);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioServiceConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            // The binding intent carries player type 2, the same value every play request sends.
            final Intent service = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            service.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            this.bindService(service, this.audioServiceConnection, 1);
        }

        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            final Intent cacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running once onStop
            // unbinds it.
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheServiceConnection, 65);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.requestMerge("Podcast31224_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so a restart registers it once again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter2);
            }
        }

        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            intentFilter3.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter3);
            }
        }

        // The playback connection arrives asynchronously, so if the service is not connected yet
        // this does nothing and onServiceConnected calls it again.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested before the cache reference is dropped below, so positions stored
        // during this visit are kept.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioServiceConnected) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            // The requested flags are cleared with the bound ones, so the next onStart binds
            // again.
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        this.statusText = null;
        // The cached views are dropped so the lazy getters look them up again; a null seek bar
        // also ends any pending progress tick.
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        // -1 means no background colour is available, so only the accent is updated;
        // applyToolbarColor treats its own -1 as "use the theme".
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout linearLayout2 = (LinearLayout) this.findViewById(R.id.episode_header);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(n2);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Does nothing unless the service is on this track.
            Podcast31224_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Uses the preferred mode read in onStart, so a tap can stream or download depending
            // on settings.
            Podcast31224_Episode.this.playInMode(Podcast31224_Episode.this.playMode);
            Podcast31224_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Keeps the status line and menus in line with cache events. Every handled event is ignored
     * unless its URI is non-empty and equals the displayed episode's URI, so events for other
     * episodes do not change this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files that this screen selects and merges trigger a menu
                    // refresh.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31224_cache.dat")) {
                        updateMenuVisibility();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    updateMenuVisibility();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String from_uri2 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (from_uri2 != null && from_uri2.length() > 0 && from_uri2.equals(getCurrentFileUri())) {
                    // Download finished or the file was already cached: the bar is hidden, the
                    // menus switch to offer delete, and DOWNLOADED is stored together with the
                    // live position when this track is playing.
                    hideDownloadProgress();
                    updateMenuVisibility();
                    setStatusLabel(CacheItem.CacheState.DOWNLOADED);
                    setCacheProgressAndStatus(from_uri2, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                final String from_uri3 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (from_uri3 != null && from_uri3.length() > 0 && from_uri3.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4500 ms the "deleted" text is replaced by a label taken from the
                        // playback state, or from the cache state when nothing plays.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusLabel(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusLabel(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusLabel(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusLabel(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuVisibility();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31224_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String from_uri4 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (from_uri4 != null && from_uri4.length() > 0 && from_uri4.equals(getCurrentFileUri())) {
                    setStatusLabel(CacheItem.CacheState.CANCELLED);
                    updateMenuVisibility();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                final String from_uri5 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (from_uri5 != null && from_uri5.length() > 0 && from_uri5.equals(getCurrentFileUri())) {
                    final String stringExtra = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (stringExtra != null && stringExtra.length() > 0) {
                        // A non-empty message from the service is shown inside error_message;
                        // otherwise the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, new Object[]{stringExtra}));
                    } else {
                        setStatusLabel(CacheItem.CacheState.ERROR);
                    }
                    updateMenuVisibility();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Uses the FILE extra rather than FROM_URI.
                final String fileUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    final String stringExtra2 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (stringExtra2 != null) {
                        // The extra must be the exact name of a CacheState constant, because
                        // valueOf throws IllegalArgumentException for any other string.
                        final CacheItem.CacheState valueOf = CacheItem.CacheState.valueOf(stringExtra2);
                        setStatusLabel(valueOf);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Turns raw downloader events into status text and progress for the displayed episode only,
     * using the same non-empty URI match as the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast31224_Episode.this.getCurrentFileUri())) {
                    final long longExtra = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
                    final long longExtra2 = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
                    // With a known total the status shows "x of y" and the bar is filled. With a
                    // total of 0, meaning an unknown length, only the received byte count is shown
                    // and the bar is left as it was.
                    if (longExtra2 > 0L) {
                        Podcast31224_Episode.this.setStatusText(TimeFormatter.formatProgress(context, longExtra, longExtra2, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion to progress units, so
                        // their ratio is kept for the bar.
                        Podcast31224_Episode.this.updateDownloadProgress(TimeFormatter.toProgressUnits(longExtra), TimeFormatter.toProgressUnits(longExtra2));
                    } else {
                        Podcast31224_Episode.this.setStatusText(TimeFormatter.formatProgress(context, longExtra, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast31224_Episode.this.updateMenuVisibility();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(Podcast31224_Episode.this.getCurrentFileUri())) {
                    Podcast31224_Episode.this.setStatusLabel(CacheItem.CacheState.CANCELLED);
                    Podcast31224_Episode.this.hideDownloadProgress();
                    Podcast31224_Episode.this.updateMenuVisibility();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(Podcast31224_Episode.this.getCurrentFileUri())) {
                    final String stringExtra4 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (stringExtra4 != null && stringExtra4.length() > 0) {
                        Podcast31224_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[]{stringExtra4}));
                    } else {
                        Podcast31224_Episode.this.setStatusLabel(CacheItem.CacheState.ERROR);
                    }
                    Podcast31224_Episode.this.hideDownloadProgress();
                    Podcast31224_Episode.this.updateMenuVisibility();
                }
            }
        }
    }

    /**
     * Follows playback events from the service. State changes update the buttons, blink and label
     * only for this track. Position changes move the bar and save the position, and track changes
     * follow the service to its new episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                final int intExtra = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);

                final AudioItem audioItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");

                // Applies only when the event comes from player type 2, the playlist's current
                // index is this track, and the broadcast item is that same item. Any other event
                // resets this screen to idle, for example when another episode starts.
                if (intExtra == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Update cache status for current event
                    setPlayPauseVisibility(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    // Mirrors syncPlaybackState's per-state rules, but takes the state from the
                    // broadcast instead of asking the service.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startStatusBlink();
                        setStatusLabel(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        setStatusLabel(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startStatusBlink();
                        setStatusLabel(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            final AudioItem audioItem2 = playlist.getItem(trackIndex);
                            if (audioItem2 != null && audioItem2.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem2.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Playback of this track may follow a track change, so the
                        // go-to-current-track item is checked again.
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startStatusBlink();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {

                String from_uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");

                // Only positions for the displayed file are shown; each one is also saved, so
                // leaving and returning restores it.
                if (isCurrentFile(from_uri)) {
                    final int intExtra = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(intExtra);
                        setCurrentTimeText(TimeFormatter.formatMillis(intExtra));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(from_uri, intExtra);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action for now-playing text changes
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIdx = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                // The service moved to another episode of this playlist, so the screen follows it.
                // An index equal to the current one, or a different playlist, is ignored.
                if (trackIdx != trackIndex && isPlaylistActive()) {
                    showTrack(trackIdx);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // The error label is set only while the playback service is bound.
                if (audioService != null) {
                    setStatusLabel(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
