/*
 * Shows one podcast episode, chosen by index from a shared playlist, with play and pause controls,
 * a seek bar, status text, download menus and a share action. It binds to AudioService for
 * playback and to AudioCacheService for cached files and stored positions, and three local
 * broadcast receivers keep the screen in step with playback, cache and download events. Most
 * helpers work on the same shared state: playlist, trackIndex and the two service references,
 * which stay null until their connection callbacks run and are cleared again in onStop. The
 * lifecycle order matters: onCreate inflates and wires the controls, onStart loads the track,
 * binds both services and registers the receivers, and onStop saves the cache, unbinds and
 * unregisters everything.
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

public class Podcast31232_Episode extends AndromoActivity {
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static switch for the download features. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete options, and the context menu leaves out its two download
     * entries.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Stays -1 until onCreate resolves it by name through ResourceLookup.getId. loadTrack later
     * turns it back into a name with ResourceLookup.getName.
     */
    int themeIndex = -1;
    /**
     * Index of the shown episode in playlist; -1 means none is loaded. loadTrack sets it only
     * after getItem accepts the index, and onCreate can restore it from the "Track" bundle key
     * that onSaveInstanceState writes. Almost every helper reads it, through getCurrentFileUrl or
     * playlist.getItem.
     */
    private int trackIndex = -1;
    /**
     * onCreateOptionsMenu reads this flag. When it is false the share item is removed from the
     * menu, so the share case in onOptionsItemSelected cannot be reached from the options menu.
     */
    private boolean shareEnabled = false;
    /**
     * Mode passed to playTrack by the play button and by context item 15. onStart overwrites it
     * from PodcastPreferences, so the STREAM value set here only applies until the first onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created with the no-argument constructor, so it is bound to the thread that builds the
     * activity. Its only use is the delayed status restore after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * serviceConnected becomes true only after onServiceConnected gets a non-null service.
     * serviceBindRequested stops onStart from calling bindService again while a bind is still
     * pending. onStop clears both flags after it unbinds.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The same pair of flags for the cache service. Unlike the audio service flag,
     * cacheServiceConnected is set to true even when the binder returns a null service.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceConnected;
    /**
     * Either loaded from Podcast31232_PlaylistManager or taken over from the service. When the
     * service already holds an equal list, onServiceConnected swaps in the service's instance, so
     * that both sides read the same current index.
     */
    private Playlist playlist;
    /**
     * Used for icon tint and text color. It keeps this default when applyToolbarColor is given -1
     * and the theme lookup returns 0.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * View fields are looked up lazily on first use. onStop nulls statusText and seekBar, so those
     * two are found again after a restart.
     */
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once and reused. updatePlayPauseButtons swaps them on controlsView, so a tap on the
     * whole control area does the opposite of the current playing state.
     */
    private Podcast31232_Episode.PlayClickListener playClickListener = new Podcast31232_Episode.PlayClickListener();
    private Podcast31232_Episode.PauseClickListener pauseClickListener = new Podcast31232_Episode.PauseClickListener();
    private LocalBroadcastManager localBroadcastManager;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Filled in by onCreateOptionsMenu. They stay null until the menu exists, which is why every
     * menu updater checks them for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with the service's. If the activity has a list, it
        // pushes that list when the service is empty, adopts the service's instance when they are
        // equal, and otherwise replaces the service's list only when nothing there is preparing,
        // playing or paused. If the activity has no list, it takes over the service's list when
        // that list was started by this screen.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through serviceReference; if that yields null, nothing is
            // marked connected and the method returns.
            Podcast31232_Episode.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast31232_Episode.this.audioService == null) {
                return;
            }
            // The flag is set before the seek bar refresh, so that the refresh and the menu code
            // below see a live service.
            Podcast31232_Episode.this.serviceConnected = true;
            Podcast31232_Episode.this.updateSeekBar();
            Playlist serviceList;
            if (Podcast31232_Episode.this.playlist != null) {
                serviceList = Podcast31232_Episode.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // An empty or missing service list is replaced outright, and the service is
                    // tagged with player type 2, the same value that playTrack and the START
                    // intent send.
                    Podcast31232_Episode.this.audioService.setPlaylist(Podcast31232_Episode.this.playlist);
                    Podcast31232_Episode.this.audioService.playerType = 2;
                } else if (Podcast31232_Episode.this.playlist.isSamePlaylist(serviceList)) {
                    // Keeps the service's object rather than our equal copy, so that later
                    // getCurrentIndex calls show the service's progress through the list.
                    Podcast31232_Episode.this.playlist = serviceList;
                } else if (serviceList.state != AudioService.PlaybackState.Preparing
                        && serviceList.state != AudioService.PlaybackState.Playing
                        && serviceList.state != AudioService.PlaybackState.Paused) {
                    // A different list is only swapped in when the service's list is idle, so
                    // playback started elsewhere in Preparing, Playing or Paused state is never
                    // interrupted here.
                    Podcast31232_Episode.this.audioService.setPlaylist(Podcast31232_Episode.this.playlist);
                    Podcast31232_Episode.this.audioService.playerType = 2;
                }
                // The go-to-current-track item depends on the service's list, so the menu is
                // rebuilt now that the service is known.
                Podcast31232_Episode.this.supportInvalidateOptionsMenu();
                // When the service is paused on exactly the shown track and item, the time text
                // stops blinking, which matches what syncPlaybackState does for the Paused state.
                if (Podcast31232_Episode.this.audioService != null
                        && Podcast31232_Episode.this.playlist.getCurrentIndex() ==
                        Podcast31232_Episode.this.trackIndex
                        && Podcast31232_Episode.this.audioService.state ==
                        AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast31232_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast31232_Episode.this.audioService.getCurrentItem())) {
                        Podcast31232_Episode.this.stopTextBlink();
                    }
                }
            } else {
                serviceList = Podcast31232_Episode.this.audioService.getPlaylist();
                // This branch is reached when the activity started without a playlist, for example
                // when the loaded playlist was gone, and it restores the screen from the service.
                // The service list must be non-empty and of player type 2.
                if (serviceList != null && serviceList.size() > 0 &&
                        Podcast31232_Episode.this.audioService.getPlayerType() == 2) {
                    String activityName = Podcast31232_Episode.this.getClass().getName();
                    // The list is accepted if it names this exact class or if this class name
                    // contains its fragment. For example, a fragment of "Podcast31232" matches
                    // "...Podcast31232_Episode". The track shown is then the service's current
                    // index.
                    if (activityName.equals(serviceList.activityClassName)
                            || activityName.contains(serviceList.classNameFragment)) {
                        Podcast31232_Episode.this.playlist = serviceList;
                        Podcast31232_Episode.this.loadTrack(Podcast31232_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the reference and the flag are cleared here. serviceBindRequested stays set, so
            // onStart will not bind a second time while the system may still reconnect.
            Podcast31232_Episode.this.serviceConnected = false;
            Podcast31232_Episode.this.audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServiceBinder whose serviceReference holds the
            // cache service.
            Podcast31232_Episode.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast31232_Episode.this.cacheServiceConnected = true;
            if (Podcast31232_Episode.this.audioCacheService != null) {
                // The shared cache file is selected first and then this podcast's own cache file
                // is merged in. onStart repeats the same pair of calls when the binding survived a
                // restart.
                Podcast31232_Episode.this.audioCacheService.selectCache("audio_cache.dat");
                Podcast31232_Episode.this.audioCacheService.requestMerge("Podcast31232_cache.dat");
                if (Podcast31232_Episode.this.playlist != null) {
                    // It uses trackIndex, the shown episode, not the playlist's current index, so
                    // the status reflects what the user is looking at.
                    AudioItem currentItem = Podcast31232_Episode.this.playlist.getItem(Podcast31232_Episode.this.trackIndex);
                    if (currentItem != null) {
                        boolean isCurrentList = false;
                        Podcast31232_Episode.this.updateStatusFromCache(currentItem.uri);
                        // When the service is already on this list and this index, the seek bar
                        // follows live playback through updateSeekBar and progressUpdater.
                        // Otherwise the position stored in the cache is restored, so an episode
                        // stopped at 120000 ms reopens there.
                        if (Podcast31232_Episode.this.audioService != null && Podcast31232_Episode.this.playlist.isSamePlaylist(Podcast31232_Episode.this.audioService.getPlaylist()) && Podcast31232_Episode.this.audioService.currentTrackIndex == Podcast31232_Episode.this.trackIndex) {
                            isCurrentList = true;
                        }

                        if (!isCurrentList) {
                            Podcast31232_Episode.this.restoreCacheProgress(currentItem.uri);
                        }
                    }

                    // Which download, cancel and delete items can be shown depends on cache
                    // availability, which is only known now.
                    Podcast31232_Episode.this.updateMenuItems();
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After this, the helpers treat the cache as absent. For example, getCacheStatus
            // returns NONE and isDownloadable returns false until the service reconnects.
            Podcast31232_Episode.this.cacheServiceConnected = false;
            Podcast31232_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Phase flag for the blinker. The runnable applies the current value and then flips it, so
     * consecutive ticks alternate between visible and invisible.
     */
    private boolean textBlinkVisible;
    /**
     * BlinkTimer drives the tick rate; this runnable only toggles the current-time text. Before
     * setCurrentTimeText has looked up the view, the field is null and each tick does nothing.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast31232_Episode.this.currentTimeText != null) {
                if (Podcast31232_Episode.this.textBlinkVisible) {
                    Podcast31232_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast31232_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast31232_Episode.this.textBlinkVisible = !Podcast31232_Episode.this.textBlinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second while this episode plays. It posts itself again only while
     * isPlaying() is true, so a pause or stop ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast31232_Episode.this.seekBar != null &&
                    Podcast31232_Episode.this.audioService != null &&
                    (Podcast31232_Episode.this.audioService.isPlaying() ||
                            Podcast31232_Episode.this.audioService.isPaused())) {
                // The seek bar only follows the service when it is on this exact list and index.
                // The loop still reschedules for other tracks so that it keeps running if the user
                // returns.
                boolean isSelectedPlaylist = (Podcast31232_Episode.this.playlist != null && Podcast31232_Episode.this.playlist.isSamePlaylist(Podcast31232_Episode.this.audioService.getPlaylist()) && Podcast31232_Episode.this.audioService.currentTrackIndex == Podcast31232_Episode.this.trackIndex);
                if (isSelectedPlaylist) {
                    int position = Podcast31232_Episode.this.audioService.getPosition();
                    // A position of 0 or below resets both the bar and the label to the start
                    // rather than formatting a non-positive time.
                    if (position > 0) {
                        Podcast31232_Episode.this.seekBar.setProgress(position);
                        Podcast31232_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast31232_Episode.this.seekBar.setProgress(0);
                        Podcast31232_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                if (Podcast31232_Episode.this.audioService.isPlaying()) {
                    Podcast31232_Episode.this.seekBar.postDelayed(Podcast31232_Episode.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * A lazy lookup that callers use before touching seekBar directly. After this returns
     * non-null, the field is safe to use in the same call.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A real cache state takes priority over the caller's fallback. For example, a file being
     * played that is DOWNLOADED shows DOWNLOADED, while NONE or a missing service gives the
     * fallback, such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        } else {
            status = CacheItem.CacheState.NONE;
        }

        if (status != CacheItem.CacheState.NONE) {
            return status;
        }

        return fallback;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The possible parent activity class names come from a string array resource rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A color of -1 asks for the toolbar theme's color. If the theme attribute cannot be resolved
     * (0), accentColor keeps its previous value. The chosen color tints the play and pause icons
     * with SRC_IN and colors the five text views below.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Each view is looked up again on every call and skipped if it is missing from the
        // inflated layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Called once a toolbar palette swatch is known. A swatch of -1 leaves the control and header
     * backgrounds unchanged, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }

            linearLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text color is passed on unchanged, so a textColor of -1 also falls back to the theme
        // lookup in applyToolbarColor.
        this.applyToolbarColor(textColor);
    }

    /**
     * The service is started as well as bound, so playback can outlive the binding after onStop
     * unbinds.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // An already connected service will not call onServiceConnected again, so the seek bar is
        // refreshed directly. Otherwise the connection callback performs the refresh.
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Guards against duplicate ids, because onCreateContextMenu can ask for the same id twice, as
     * with 16 and 17.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    /**
     * STOPPED and READY clear the label, and every other state shows the label from
     * CacheItem.CacheState.getLabel.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }

    }

    /**
     * Decides how to play the shown track. Local files are played at once. Remote, downloadable
     * non-live items are played from the cache when present, streamed when mode is STREAM, and
     * otherwise queued for download. Live streams and non-downloadable remote items fall through
     * without doing anything.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets our list and index before the PLAY intent arrives, so that its
            // TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // The cache service is needed for remote items. Without it, the user gets the
                // unable-to-access-cache toast and nothing plays.
                if (!track.isLocalFile()) {
                    if (!track.isLiveStream() && track.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A cached copy always wins over the requested mode. The PLAY intent
                            // carries the seek bar position, and that position is also stored in
                            // the cache.
                            if (audioCacheService.isAvailable(track.uri)) {
                                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                                // The seek bar position is both the start point sent to the
                                // service and the progress saved for this URL. For example, a bar
                                // at 90000 starts playback at 90000 ms.
                                int toPosition = getSeekProgress();
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", toPosition);
                                audioCacheService.setProgress(track.uri, toPosition);
                                CacheItem.CacheState status;
                                // The status shows STREAMING when the service is already streaming
                                // this same file, and PLAYING otherwise.
                                if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }

                                this.updateStatusText(status);
                                this.startAudioService(intent);
                                return;
                            }

                            // Without a cached copy, STREAM mode plays from the network. It shows
                            // PLAYING only if the service is already playing this file locally.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                                int toPosition = this.getSeekProgress();
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", toPosition);
                                audioCacheService.setProgress(track.uri, toPosition);
                                CacheItem.CacheState status;
                                if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                    status = CacheItem.CacheState.PLAYING;
                                } else {
                                    status = CacheItem.CacheState.STREAMING;
                                }

                                this.updateStatusText(status);
                                this.startAudioService(intent);
                                return;
                            }

                            // Any other mode downloads instead of playing. isDownloadable blocks a
                            // second request while the URL is already queued, downloading,
                            // downloaded or playing, in which case nothing at all happens.
                            if (isDownloadable(track.uri)) {
                                String url = track.uri;
                                // Empty URLs are skipped, but the method still returns. Missing
                                // external storage and a rejected download request each end in a
                                // long toast.
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(track.uri, getSeekProgress());
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files bypass the cache checks entirely. Progress is only saved when
                    // the cache service happens to be bound.
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    int toPosition = this.getSeekProgress();
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", toPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, toPosition);
                    }
                    this.updateStatusText(CacheItem.CacheState.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the shared control area gets the
     * listener for the opposite action.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            if (playing) {
                controlsView.setOnClickListener(pauseClickListener);
            } else {
                controlsView.setOnClickListener(playClickListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns false without a cache service, or when the URL is already QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Every other state, including NONE, ERROR and CANCELLED, allows a new
     * download.
     */
    private boolean isDownloadable(String url) {
        boolean b = false;
        if (audioCacheService == null) {
            b = false;
        } else {
            CacheItem.CacheState cacheItem = audioCacheService.getStatus(url);
            if (cacheItem == CacheItem.CacheState.QUEUED || cacheItem == CacheItem.CacheState.DOWNLOADING ||
                    cacheItem == CacheItem.CacheState.DOWNLOADED ||
                    cacheItem == CacheItem.CacheState.PLAYING) {
                b = false;
            } else {
                b = true;
            }
        }

        return b;
    }

    /**
     * Shows the item at position. An index that getItem rejects leaves the screen and trackIndex
     * untouched. trackIndex is set first because the cache, menu and playback helpers called at
     * the end all read it through getCurrentFileUrl.
     */
    private void loadTrack(int position) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                trackIndex = position;
                String heading = audioItem.title;
                String description = audioItem.description;
                String artist = "";
                String date = "";

                // A parsed date becomes a relative span with minute resolution, measured against
                // now. A date that cannot be parsed is shown as the raw string, and a missing date
                // hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date publishDate = DateParser.parse(audioItem.date);
                    Date currentTime = new Date();
                    if (publishDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(),
                                currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                327680).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(heading);
                }

                textView = (TextView) findViewById(R.id.track_text);
                // The track counter is one-based. For example, index 2 in a list of 10 gives the
                // arguments 3 and 10 for the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackDetails = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (textView != null) {
                        textView.setText(trackDetails);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // A null description is replaced by the no_description string, while an empty one
                // is shown as it is.
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description != null ? description :
                            getString(R.string.no_description));
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artist is set to an empty string above, so this first branch runs and hides the
                // artist heading, line and text.
                if (artist.length() <= 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                // The download bar is hidden unless the new track is still downloading, so a bar
                // from the previous track does not linger.
                updateStatusFromCache(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The stored position is restored before the duration is applied. A position above
                // the current maximum is therefore limited by whatever the seek bar's maximum was.
                restoreCacheProgress(audioItem.uri);
                // The duration is in seconds and the seek bar works in milliseconds. For example,
                // 300 s gives a maximum of 300000. A duration of 0 keeps the previous maximum and
                // total label.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Menu visibility and the play state are refreshed last, once trackIndex and the
                // cache status are in place.
                updateGoToCurrentItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                        .append(ResourceLookup.getName(this, themeIndex)).append(")");
            }
        }
    }

    /**
     * True when the service holds an equal playlist, whatever its playback state or track. The
     * stop and rewind actions require this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        boolean b = false;
        if (audioCacheService != null) {
            b = audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
        }

        return b;
    }

    /**
     * Compares the playlist's own current index with the shown track. With no playlist it is
     * false.
     */
    private boolean isCurrentTrack() {
        boolean b = false;
        if (playlist != null) {
            b = playlist.getCurrentIndex() == trackIndex;
        }

        return b;
    }

    /**
     * True only when the cache service is bound and the URL is QUEUED or DOWNLOADING. This decides
     * whether a cancel option is offered.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean b = true;
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            if (status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING) {
                b = false;
            }
        }

        return b;
    }

    /**
     * True when the service holds our list and its currentTrackIndex is the shown track. It does
     * not check whether audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        boolean b;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex) {
                b = true;
            } else {
                b = false;
            }
        } else {
            b = false;
        }

        return b;
    }

    /**
     * Null and empty URLs never match. Otherwise the URL must equal the shown track's URI.
     */
    private boolean isCurrentFile(String url) {
        boolean b;
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
            b = true;
        } else {
            b = false;
        }

        return b;
    }

    /**
     * Same as resolveCacheStatus without a fallback: NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        } else {
            status = CacheItem.CacheState.NONE;
        }

        return status;
    }

    /**
     * Only the shown track is paused. The cache is marked PAUSED before the PAUSE intent is sent,
     * so a status check in between already sees the paused state.
     */
    private void pausePlayback() {
        boolean b = isCurrentTrackPlaying();
        if (audioService != null && playlist != null && b) {
            if (audioCacheService != null) {
                String url = getCurrentFileUrl();
                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class);
            startService(intent);
        }

    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Writes free text, such as buffering, deleted or download progress, directly to the status
     * view, bypassing the state labels.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }

    }

    /**
     * Only stops the timer. The text keeps whatever visibility the last tick left.
     */
    private void stopTextBlink() {
        if (textBlinker != null) {
            textBlinker.stop();
        }

    }

    /**
     * Returns an empty string when there is no playlist or item. The receivers and isCurrentFile
     * reject empty URLs, so no broadcast can match it.
     */
    private String getCurrentFileUrl() {
        Playlist playlist1 = playlist;
        String b = "";
        if (playlist1 != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                b = item.uri;
            }
        }

        return b;
    }

    private void updateStatusFromCache(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }

    }

    /**
     * It only works after currentTimeText has been looked up, and it forces the text visible at
     * the start of each blink period.
     */
    private void startTextBlink() {
        if (textBlinker != null && currentTimeText != null) {
            textBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The bar is looked up lazily and set to the visibility value 8.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(8);
        }

    }

    /**
     * Only positive stored positions are applied. A position of 0 leaves the bar and label as they
     * are.
     */
    private void restoreCacheProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

    }

    /**
     * The item is shown when the service is playing our list on a different index than the one
     * shown. The menu is only rebuilt when the visibility actually changes.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean flag = goToCurrentTrackItem.isVisible();
            boolean visible;
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
                    !this.isCurrentTrack()) {
                visible = true;
            } else {
                visible = false;
            }

            if (flag != visible) {
                goToCurrentTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }

    }

    /**
     * Updates the download, cancel and delete items, and rebuilds the menu only when at least one
     * of them changed. Rebuilding runs onPrepareOptionsMenu, which recomputes these items, also
     * checks downloadsEnabled, and uses queued-or-downloading rather than downloading for cancel.
     */
    private void updateMenuItems() {
        boolean isDownloadMenuChanged = false;
        if (audioCacheService != null && this.playlist != null) {
            String currentFileUrl = this.getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable;
            // Only streamable files that are not already in the cache can be downloaded or
            // cancelled. Delete needs a downloadable file that is in the cache.
            if (item != null && item.isDownloadable() &&
                    !audioCacheService.isAvailable(currentFileUrl)) {
                cacheable = true;
            } else {
                cacheable = false;
            }

            // Download needs a cacheable file whose cache state still allows a new request.
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = cacheable && this.isDownloadable(currentFileUrl);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    isDownloadMenuChanged = true;
                }
            }

            // Here cancel is offered only while the state is DOWNLOADING, not while it is QUEUED.
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = cacheable && this.isDownloading(currentFileUrl);
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    isDownloadMenuChanged = true;
                }
            }

            // Delete is the opposite of cacheable: a downloadable item whose file is already in
            // the cache.
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = item != null && item.isDownloadable() && audioCacheService.isAvailable(this.getCurrentFileUrl());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    isDownloadMenuChanged = true;
                }
            }
        } else {
            // Without a cache service or a playlist, every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isDownloadMenuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isDownloadMenuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isDownloadMenuChanged = true;
            }
        }

        // A single rebuild covers any number of changed items.
        if (isDownloadMenuChanged) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * A lazy lookup of the current-time label, which is also the view the blinker toggles.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }

    }

    /**
     * Applies the service's polled state to the controls. It follows the same rules as the
     * STATE_CHANGED handling in AudioServiceReceiver, but for whatever track the service is on.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState playback = audioService.getState();
            CacheItem.CacheState cacheItem;
            String targetId;
            // While playing, the seek bar is connected to live progress and the time blinks. The
            // status prefers a real cache state over PLAYING.
            if (playback == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.startTextBlink();
                String currentFileUrl = this.getCurrentFileUrl();
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                cacheItem = this.resolveCacheStatus(currentFileUrl, status);
                this.updateStatusText(cacheItem);
                return;
            }

            // Pause freezes the blink and always shows PAUSED.
            if (playback == AudioService.PlaybackState.Paused) {
                this.stopTextBlink();
                cacheItem = CacheItem.CacheState.PAUSED;
                this.updateStatusText(cacheItem);
                return;
            }

            // Stop resets the position to zero, blinks the time and shows the cache state, or
            // STOPPED if there is none.
            if (playback == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.startTextBlink();
                targetId = this.getCurrentFileUrl();
                cacheItem = CacheItem.CacheState.STOPPED;
                cacheItem = this.resolveCacheStatus(targetId, cacheItem);
                this.updateStatusText(cacheItem);
                return;
            }

            // While preparing, "buffering" is only shown for a downloadable item that is not
            // cached. A cached or non-downloadable item keeps its current text.
            if (playback == AudioService.PlaybackState.Preparing) {
                this.startTextBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null ||
                            !audioCacheService.isAvailable(item.uri))) {
                        targetId = this.getString(R.string.buffering);
                        this.setStatusMessage(targetId);
                        return;
                    }

                    return;
                }
            }
        }

    }

    /**
     * Resets only the view; the position stored in the cache is left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Always looks up the seek bar again. When the service is not prepared or is on another track,
     * the bar shows this track's stored cache position. Otherwise it takes the service's duration
     * and position and starts the progress loop. Either way, it installs a new change listener,
     * replacing the previous one.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean isPlayThisTrack;
        if (this.seekBar != null && audioService != null) {
            isPlayThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isPlayAsIndex = (isPlayThisTrack && audioService.currentTrackIndex == trackIndex);
            AudioItem item;
            // Before preparation the service's duration is not used, so the maximum stays as
            // loadTrack set it from the item's duration.
            if (!audioService.isPrepared() || !isPlayAsIndex) {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (audioCacheService != null && item != null) {
                    int currentPosition = audioCacheService.getProgress(item.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String position = TimeFormatter.formatMillis(currentPosition);
                        this.setCurrentTimeText(position);
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item, the bar is reset but the time label keeps its
                    // previous text.
                    seekBar.setProgress(0);
                }
            } else {
                // The service's duration and position are in milliseconds, as formatMillis is
                // applied to both.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String position = TimeFormatter.formatMillis(currentPosition);
                    this.setCurrentTimeText(position);
                } else {
                    seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                String duration;
                if (totalDuration > 0) {
                    duration = TimeFormatter.formatMillis(totalDuration);
                } else {
                    duration = "0:00";
                }

                this.setTotalTimeText(duration);
                // Only a playing service starts the once-a-second updater; a paused bar stays
                // still.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.
                    OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean mayFromUser) {
                    // Only user drags act. Progress set by code, such as the updater or the
                    // receivers, does not seek or store anything.
                    if (mayFromUser &&
                            Podcast31232_Episode.this.audioService != null) {
                        // The service only seeks when it is on this exact track. For another track
                        // the drag just changes the stored start point that playTrack will later
                        // send as SEEK_TO.
                        if (Podcast31232_Episode.this.playlist != null &&
                                Podcast31232_Episode.this.playlist.isSamePlaylist(Podcast31232_Episode.this.audioService.getPlaylist()) &&
                                Podcast31232_Episode.this.audioService.currentTrackIndex ==
                                        Podcast31232_Episode.this.trackIndex) {
                            Podcast31232_Episode.this.audioService.seekTo(progress);
                        }

                        String position = TimeFormatter.formatMillis(progress);
                        Podcast31232_Episode.this.setCurrentTimeText(position);
                        // The dragged position is saved for the shown URL, so reopening the
                        // episode restores it.
                        if (Podcast31232_Episode.this.audioCacheService !=
                                null) {
                            String fileUrl = Podcast31232_Episode.this.getCurrentFileUrl();
                            Podcast31232_Episode.this.audioCacheService.setProgress(fileUrl, progress);
                        }
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button only appears when the service is playing this exact track.
            this.updatePlayPauseButtons(audioService.isPlaying() &&
                    isPlayAsIndex);
        }

    }

    /**
     * Keeps references to the menu items so the updaters can change them later. The final call
     * goes to the base class overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInf = this.getMenuInflater();
        menuInf.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem share;
        // With sharing enabled, the share item is shown as an action with the share icon; without
        // it, the item is removed entirely.
        if (shareEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInf, menu, true);
    }

    /**
     * Loads the content ad into contentAdLayout again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles a reused activity instance. The intent replaces the stored one so later getIntent
     * calls see it, and the track is only reloaded when the intent carries a valid TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            // A missing loaded playlist keeps the current one instead of clearing it.
            Playlist playlist = Podcast31232_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                this.loadTrack(position);
            }
        }

    }

    /**
     * Runs on every menu rebuild, and its results override updateMenuItems. Go-to-current is shown
     * when the service holds our list, has a current index, and that index differs from the shown
     * track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist &&
                        currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        boolean show;
        // Download items need downloadsEnabled, a bound cache and a playlist. Otherwise all three
        // are hidden.
        if (Podcast31232_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFileUrl = this.getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioCacheService.isAvailable(currentFileUrl)) {
                show = true;
            } else {
                show = false;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(show && this.isDownloadable(currentFileUrl));
            }

            if (cancelDownloadItem != null) {
                // Cancel covers both queued and running downloads here.
                cancelDownloadItem.setVisible(show && this.isQueuedOrDownloading(currentFileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isAvailable(this.getCurrentFileUrl()));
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
     * Handles the options menu. Actions that need a service or cache check for them first, and
     * every handled id returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Jumps to the service's current track in this list, or shows a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                int id;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        id = R.string.no_current_track;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                } else {
                    id = R.string.error_no_playlist;
                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                }

                return true;
            // Delete and download go directly to a bound cache service. Otherwise they send the
            // same request as an intent to AudioCacheService.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Builds the share text "title (author, subtitle, date) uri" from the parts that are
            // present. For example, title T and subtitle S with no author or date give "T (S)
            // uri", and the listening_to string then wraps that text.
            case R.id.share:
                String shareText = "";
                // The window title is only used when there is no playlist. When a playlist exists
                // but the item is missing, the text becomes empty.
                String defaultText = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.title;
                        String author = item.artist;
                        String subtitle = item.subtitle;
                        String nowPlayingDate = item.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = nowPlayingDate != null && nowPlayingDate.length() > 0;
                        if (hasAuthor || hasSubtitle || hasDate) {
                            defaultText = title + " (";
                            Date checkDate;
                            if (hasAuthor) {
                                defaultText += author;
                                if (hasSubtitle) {
                                    defaultText += ", " + subtitle;
                                }

                                if (hasDate) {
                                    // The date is only added when it parses. An unparsable date
                                    // still opens the parentheses, so a title with only such a
                                    // date gives "T () uri".
                                    checkDate = DateParser.parse(nowPlayingDate);
                                    if (checkDate != null) {
                                        defaultText += ", " + DateUtils.formatDateTime(this, checkDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasSubtitle) {
                                defaultText += subtitle;
                                if (hasDate) {
                                    checkDate = DateParser.parse(nowPlayingDate);
                                    if (checkDate != null) {
                                        defaultText += ", " + DateUtils.formatDateTime(this, checkDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                checkDate = DateParser.parse(nowPlayingDate);
                                if (checkDate != null) {
                                    defaultText += DateUtils.formatDateTime(this, checkDate.getTime(), 524304);
                                }
                            }

                            // The closing parenthesis is added whenever any of the three parts was
                            // present, even if none of them produced text.
                            defaultText = defaultText + ")";
                        } else {
                            defaultText = title;
                        }

                        defaultText += " ";
                        String link = item.uri;
                        shareText = defaultText + link;
                    }
                    defaultText = shareText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, defaultText));
                this.startActivity(shareIntent);
                return true;
            // Stop is only sent when the service holds this playlist, whatever track it is
            // playing.
            case R.id.stop:
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Rewind resets the service's position and the stored progress of the playlist's
            // current item. The shown seek bar is only reset when the service is on the shown
            // track.
            case R.id.rewind:
                if (this.isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Opens the podcast preferences, where the default play mode that onStart reads comes
            // from.
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The ids are the numbers that onCreateContextMenu adds: 11 download-and-play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Each download-and-play request gets a fresh request id. PendingIntents
                        // that differ only in their extras are treated as equal unless their
                        // request codes differ.
                        int requestId = IdGenerator.nextId();
                        PendingIntent pendingIntent =
                                Podcast31232.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestId);
                        // The bound cache downloads and then fires the pending intent to play the
                        // track. The fallback intent sends the same URL, autoplay flag and pending
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true,
                                    pendingIntent);
                        } else {
                            Intent intent =
                                    new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI",
                                    getCurrentFileUrl());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        this.getActivityTitleForAnalytics();
                    }
                }

                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            // Stream ignores the preferred mode and always uses STREAM, while play (15) uses
            // playerMode.
            case 14:
                this.playTrack(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                return true;
            case 15:
                this.playTrack(playerMode);
                this.getActivityTitleForAnalytics();
                return true;
            // Pause only applies to the shown track, and pausePlayback checks this again itself.
            case 16:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }

                return true;
            case 17:
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // The same rewind as the options menu.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    return true;
                }

                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the context menu for the play, pause and control views. Items are only added when the
     * cache is bound and a playlist exists. Downloadable files not yet cached get download,
     * cancel, stream, pause and stop entries, and all other items get play, pause and stop. Rewind
     * and delete are added in either case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentFileUrl())) {
                    // Both download entries also need downloadsEnabled and a cache state that
                    // allows a new request.
                    if (Podcast31232_Episode.downloadsEnabled &&
                            this.isDownloadable(getCurrentFileUrl())) {
                        addMenuItem(contextMenu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItem(contextMenu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String currentFileUrl = getCurrentFileUrl();
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(currentFileUrl);
                        if (status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                            isStreamable = true;
                        }
                    }

                    if (isStreamable) {
                        addMenuItem(contextMenu, 14,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause is offered only while the shown track is actually playing. Stop is
                    // offered while it is playing or paused.
                    if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (!this.isCurrentTrackPlaying() ||
                                !audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!this.isCurrentTrackPlaying() ||
                                !audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }

                        if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }

                        if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind only appears once the bar has moved from 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the shown file is in the cache.
                if (audioCacheService.isAvailable(this.getCurrentFileUrl())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Loads the track first, while both services may still be unbound, so their parts of loadTrack
     * do nothing until the connection callbacks run again. Then it binds the services and
     * registers the receivers. Each receiver is registered only if onStop cleared it, which keeps
     * registrations from doubling.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast31232_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int index;
            // A track kept from an earlier start takes priority over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.loadTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        // This is read before any play request, so the play button follows the current preference
        // after a return from the preferences screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started. It is started later by
        // startAudioService when the user plays.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, so it stays alive after onStop unbinds.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, audioCacheServiceConnection, 65);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Podcast31232_cache.dat");
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi" +
                    ".broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast31232_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Download progress, completion, cancellation and error from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi" +
                    ".FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new Podcast31232_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache events: downloaded, status change, already-in-cache, deleted, cancelled and error.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi" +
                    ".AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast" +
                    ".STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast" +
                    ".DELETED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new Podcast31232_Episode.AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // This refresh usually finds no service yet. The real refresh happens in
        // onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * finish is called before the base handling of the back key.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires the play, pause and
     * control area views for clicks and context menus, resolves themeIndex, and restores or reads
     * the track index before the first onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast31232_activity_title);
        // If inflation gives no view, the stub is set to the visibility value 8.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // The -1 check means the lookup runs once per instance.
        if (themeIndex == -1) {
            themeIndex =
                    ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31232");
        }

        // A restored index is kept even when no playlist is loaded yet, so onStart can load it
        // later.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // The intent's index is only used when a playlist exists and the bundle gave none.
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int extra = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31232_PlaylistManager.getLoadedPlaylist();
                loadTrack(extra);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)
                this.findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(3);
        // Passing -1 makes the accent come from the toolbar theme until a palette swatch arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Saves the cache state while the reference is still set, then unbinds each service that
     * connected and resets its flags so the next onStart binds again. Receivers are unregistered
     * and nulled, and the two cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Nulling each receiver is what lets onStart register a fresh one next time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These are looked up again after the restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Pauses the shown track when it is the one the service holds.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast31232_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays the shown track in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast31232_Episode.this.playTrack(Podcast31232_Episode.this.playerMode);
            Podcast31232_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors playback events onto this screen. A state change only counts when it comes from
     * player type 2 and names the playlist's current item while that item is the shown track. Any
     * other state change resets the controls to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileUrl;
            CacheItem.CacheState status;
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".STATE");
                int playerType =
                        intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                ".PLAYER_TYPE", 0);
                AudioItem currentItem =
                        (AudioItem) intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi" +
                                ".extra.CURRENT_ITEM");
                boolean playingCurrentTrack = playerType == 2 &&
                        Podcast31232_Episode.this.playlist != null && currentItem != null && Podcast31232_Episode.this.playlist.getCurrentIndex() == Podcast31232_Episode.this.trackIndex && currentItem.isSameAs(Podcast31232_Episode.this.playlist.getCurrentItem());
                if (playingCurrentTrack) {
                    // Enum.valueOf throws on a name that is not a PlaybackState, and on a missing
                    // STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    Podcast31232_Episode.this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast31232_Episode.this.updateSeekBar();
                        Podcast31232_Episode.this.startTextBlink();
                        fileUrl = Podcast31232_Episode.this.getCurrentFileUrl();
                        status = Podcast31232_Episode.this.resolveCacheStatus(fileUrl, CacheItem.CacheState.PLAYING);
                        Podcast31232_Episode.this.updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        Podcast31232_Episode.this.stopTextBlink();
                        status = CacheItem.CacheState.PAUSED;
                        Podcast31232_Episode.this.updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        Podcast31232_Episode.this.resetProgress();
                        Podcast31232_Episode.this.startTextBlink();
                        fileUrl = Podcast31232_Episode.this.getCurrentFileUrl();
                        status = Podcast31232_Episode.this.resolveCacheStatus(fileUrl, CacheItem.CacheState.STOPPED);
                        Podcast31232_Episode.this.updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        Podcast31232_Episode.this.startTextBlink();
                        if (Podcast31232_Episode.this.playlist != null) {
                            AudioItem item = Podcast31232_Episode.this.playlist.getItem(Podcast31232_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast31232_Episode.this.audioCacheService == null || !Podcast31232_Episode.this.audioCacheService.isAvailable(item.uri))) {
                                String message = Podcast31232_Episode.this.getString(R.string.buffering);
                                Podcast31232_Episode.this.setStatusMessage(message);
                            }
                        }
                    }

                    // After a switch to Playing, the go-to-current item is re-checked.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast31232_Episode.this.updateGoToCurrentItem();
                    }
                } else {
                    // Playback of another item or list clears this screen's position and shows the
                    // play button.
                    Podcast31232_Episode.this.resetProgress();
                    Podcast31232_Episode.this.updatePlayPauseButtons(false);
                    Podcast31232_Episode.this.startTextBlink();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
                // The position is applied only for the shown file, both to the bar and to the
                // cache, so it survives leaving the screen.
                fileUrl = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".FILE");
                if (Podcast31232_Episode.this.isCurrentFile(fileUrl)) {
                    int progress = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (Podcast31232_Episode.this.getSeekBar() != null) {
                        Podcast31232_Episode.this.seekBar.setProgress(progress);
                        String position = TimeFormatter.formatMillis(progress);
                        Podcast31232_Episode.this.setCurrentTimeText(position);
                    }

                    if (Podcast31232_Episode.this.audioCacheService != null) {
                        Podcast31232_Episode.this.audioCacheService.setProgress(fileUrl, progress);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(intent.getAction())) {
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".TRACK_INDEX", -1);
                // A track change only moves the screen when the service is playing our list, and
                // it follows the new index.
                if (trackIndex != Podcast31232_Episode.this.trackIndex && Podcast31232_Episode.this.isPlaylistPlaying()) {
                    Podcast31232_Episode.this.loadTrack(trackIndex);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(intent.getAction()) && Podcast31232_Episode.this.audioService != null) {
                // An error is only shown while the service is bound. It is not checked against the
                // shown track.
                status = CacheItem.CacheState.ERROR;
                Podcast31232_Episode.this.updateStatusText(status);
            }

        }
    }

    /**
     * Reacts to cache events for the shown file, matched by URL. Each event updates the status
     * text and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileUrl;
            String errorMessage;
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                fileUrl = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".FILENAME");
                // A LOADED event only matters for the two cache files selected in
                // onServiceConnected and onStart.
                boolean isOwnCache = fileUrl != null && (fileUrl.equals("audio_cache.dat") ||
                        fileUrl.equals("Podcast31232_cache.dat"));
                if (isOwnCache) {
                    Podcast31232_Episode.this.updateMenuItems();
                }
            } else {
                String uri;
                if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(intent.getAction())) {
                    uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                            ".FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                        Podcast31232_Episode.this.updateMenuItems();
                    }
                } else if (!"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction()) &&
                        !"net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intent.getAction())) {
                    if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(intent.getAction())) {
                        uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                ".FROM_URI");
                        // Shows "deleted" first. After 4500 ms the status returns to PLAYING or
                        // PAUSED from the service, or to the cache state, and the menu is
                        // refreshed.
                        if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                            errorMessage = context.getString(R.string.status_deleted);
                            Podcast31232_Episode.this.setStatusMessage(errorMessage);
                            if (Podcast31232_Episode.this.handler != null) {
                                Podcast31232_Episode.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        CacheItem.CacheState status;
                                        if (Podcast31232_Episode.this.audioService != null) {
                                            if (Podcast31232_Episode.this.audioService.isPlaying()) {
                                                status = CacheItem.CacheState.PLAYING;
                                                Podcast31232_Episode.this.updateStatusText(status);
                                            } else if (Podcast31232_Episode.this.audioService.isPaused()) {
                                                status = CacheItem.CacheState.PAUSED;
                                                Podcast31232_Episode.this.updateStatusText(status);
                                            } else if (Podcast31232_Episode.this.audioCacheService != null) {
                                                status = Podcast31232_Episode.this.audioCacheService.getStatus(Podcast31232_Episode.this.getCurrentFileUrl());
                                                Podcast31232_Episode.this.updateStatusText(status);
                                            }
                                        } else if (Podcast31232_Episode.this.audioCacheService != null) {
                                            status = Podcast31232_Episode.this.audioCacheService.getStatus(Podcast31232_Episode.this.getCurrentFileUrl());
                                            Podcast31232_Episode.this.updateStatusText(status);
                                        }

                                        Podcast31232_Episode.this.updateMenuItems();
                                    }
                                }, 4500L);
                            }

                            // A long toast confirms the deletion, in addition to the temporary
                            // status text.
                            Toast.makeText(Podcast31232_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(intent.getAction())) {
                        uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                ".FROM_URI");
                        if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                            CacheItem.CacheState cancelled = CacheItem.CacheState.CANCELLED;
                            Podcast31232_Episode.this.updateStatusText(cancelled);
                            Podcast31232_Episode.this.updateMenuItems();
                        }
                    } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                        // The service's error text is shown when present, and the generic ERROR
                        // label otherwise.
                        uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                ".FROM_URI");
                        if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                            errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                    ".ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                String messageText = context.getString(R.string.error_message, errorMessage);
                                Podcast31232_Episode.this.setStatusMessage(messageText);
                            } else {
                                CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                                Podcast31232_Episode.this.updateStatusText(status);
                            }

                            Podcast31232_Episode.this.updateMenuItems();
                        }
                    } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                        uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                ".FILE");
                        if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                            String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                                    ".STATUS");
                            if (statusName != null) {
                                // valueOf throws if the status name is not a CacheState.
                                CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(statusName);
                                Podcast31232_Episode.this.updateStatusText(newStatus);
                                Podcast31232_Episode.this.updateMenuItems();
                            }
                        }
                    }
                } else {
                    // DOWNLOADED and ALREADY_IN_CACHE share this branch. The file is marked
                    // DOWNLOADED, together with the service's position when it is on this track.
                    // -1 means no such position, and then only the status is stored.
                    uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                            ".FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                        Podcast31232_Episode.this.hideDownloadProgress();
                        Podcast31232_Episode.this.updateMenuItems();
                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        Podcast31232_Episode.this.updateStatusText(status);
                        CacheItem.CacheState cacheItem = CacheItem.CacheState.DOWNLOADED;
                        if (Podcast31232_Episode.this.audioCacheService != null && Podcast31232_Episode.this.playlist != null) {
                            // -1 stands for no live position. Any value the service reports for
                            // the shown track is stored together with the DOWNLOADED status.
                            int position = -1;
                            if (Podcast31232_Episode.this.isCurrentTrackPlaying()) {
                                position = Podcast31232_Episode.this.audioService.getPosition();
                            }

                            if (position != -1) {
                                Podcast31232_Episode.this.audioCacheService.setProgressAndStatus(uri, position, cacheItem);
                            } else {
                                Podcast31232_Episode.this.audioCacheService.setStatus(uri, cacheItem);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Shows download progress and results from the file downloader for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileUrl;
            String errorMessage;
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
                fileUrl = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                            ".PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                            ".TOTAL_BYTES", 0L);
                    String downloadMessage;
                    String format;
                    // With a known size, the text shows both amounts and the bar shows progress.
                    // Without one (0), only the bytes so far appear and the bar is left unchanged.
                    if (totalBytes > 0L) {
                        format = context.getString(R.string.downloading_x_of_y_bytesize);
                        downloadMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
                        Podcast31232_Episode.this.setStatusMessage(downloadMessage);
                        // Byte counts are scaled by TimeFormatter.toProgressUnits before they
                        // reach the int-based ProgressBar. The bar hides itself once progress
                        // reaches the total.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int fileTotal = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast31232_Episode.this.downloadProgress == null) {
                            Podcast31232_Episode.this.downloadProgress = (ProgressBar) Podcast31232_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast31232_Episode.this.downloadProgress != null) {
                            Podcast31232_Episode.this.downloadProgress.setMax(fileTotal);
                            Podcast31232_Episode.this.downloadProgress.setProgress(progress);
                            Podcast31232_Episode.this.downloadProgress.setVisibility(progress < fileTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        format = context.getString(R.string.downloading_x_bytesize);
                        downloadMessage = TimeFormatter.formatProgress(context, progressBytes, format);
                        Podcast31232_Episode.this.setStatusMessage(downloadMessage);
                    }

                    // Each progress tick re-checks the menu, so cancel appears once the state
                    // becomes DOWNLOADING.
                    Podcast31232_Episode.this.updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
                // A cancellation shows CANCELLED, hides the bar and refreshes the menu.
                fileUrl = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                    CacheItem.CacheState cancelled = CacheItem.CacheState.CANCELLED;
                    Podcast31232_Episode.this.updateStatusText(cancelled);
                    Podcast31232_Episode.this.hideDownloadProgress();
                    Podcast31232_Episode.this.updateMenuItems();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                // A downloader error shows its message, or the generic ERROR label when there is
                // none, then hides the bar and refreshes the menu.
                fileUrl = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                        ".FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31232_Episode.this.getCurrentFileUrl())) {
                    errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra" +
                            ".ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String messageText = context.getString(R.string.error_message, errorMessage);
                        Podcast31232_Episode.this.setStatusMessage(messageText);
                    } else {
                        CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                        Podcast31232_Episode.this.updateStatusText(status);
                    }

                    Podcast31232_Episode.this.hideDownloadProgress();
                    Podcast31232_Episode.this.updateMenuItems();
                }
            }

        }
    }
}
