/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * download and cache status line, and context and options menus. In onStart the activity binds to
 * AudioService for playback and to AudioCacheService for downloads and saved positions, and it
 * registers three local broadcast receivers; onStop releases all of them, so every service
 * reference is null outside that window and is checked before use. trackIndex picks the episode on
 * screen, and showTrack refreshes the header, status, progress and menus for it. Most UI updates
 * first compare this playlist and trackIndex with the service's playlist and currentTrackIndex, so
 * that events about other audio don't change this screen. Commands go to a service directly when
 * it is bound, and otherwise through an Intent passed to startService.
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

public class Podcast31234_Episode extends AndromoActivity {
    /**
     * Gates the download entries of both menus: the context menu offers download and
     * download-and-play only when it is true, and onPrepareOptionsMenu hides download, cancel and
     * delete when it is false. Being static, it is shared by every instance of this activity and
     * starts as false.
     */
    private static boolean downloadEnabled;
    
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker adHelperState = new AndromoActivity.ParentChecker();
    
    // player type used by this activity when talking to the audio service
    private static final int PLAYER_TYPE_PODCAST = 2;
    
    /**
     * Set when bindService is called for the audio service and cleared only in onStop. Together
     * with audioBound it stops onStart and startAudioService from issuing a second bind while the
     * first connection is still pending.
     */
    private boolean audioBinding;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers it, and onStop unregisters it and sets the field back to null, which makes
     * registration happen once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * True between a cache onServiceConnected and onStop or a disconnect. cacheBinding covers the
     * gap after bindService is called and before the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and invisible
     * while paused.
     */
    private boolean blinkVisible;
    
    /**
     * Background colour from the toolbar swatch, applied to the music controls and the episode
     * header in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through ResourceLookup.
     */
    int activityIndex = -1;
    
    // context menu options
    private static final int MENUOPTION_DOWNLOAD_AND_PLAY = 11;
    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected. They only need to be distinct from each other and from the
     * superclass's ids.
     */
    private static final int MENUOPTION_DOWNLOAD = 12;
    private static final int MENUOPTION_CANCEL_DOWNLOAD = 13;
    private static final int MENUOPTION_PLAY_STREAM = 14;
    private static final int MENUOPTION_PLAY = 15;
    private static final int MENUOPTION_PAUSE = 16;
    private static final int MENUOPTION_STOP = 17;
    private static final int MENUOPTION_REWIND = 18;
    private static final int MENUOPTION_DELETE = 19;
    
    // broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Playlist that holds the episode on screen. onServiceConnected may replace it with the
     * service's own instance, so that both sides then share the same object and its current index.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, or -1 when none is shown. showTrack sets it only after
     * getItem returns an item, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * How the play button and the Play context entry treat a remote episode that is not cached. It
     * starts as STREAM and onStart replaces it with the user's default from PodcastPreferences.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so updateMenuItems and
     * updateGotoItem can't change visibility before the first menu creation.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * These view fields are filled lazily through findViewById. onStop clears seekBar and
     * statusText, so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    
    /**
     * Runs the delayed status restore that follows a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the control icons and text labels. applyToolbarColor overwrites it; the default
     * is an ARGB value.
     */
    private int textColor = 0xdfffffff;
    
    /**
     * Play and pause are both in the layout, and updateControls shows one and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Music controls on-click listeners
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    
    /**
     * Handles taps on the "play" button of the music controls
     */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown episode with the preferred source, so a remote episode that isn't cached
         * streams or downloads according to playbackSource.
         */
        @Override
        public final void onClick(View v) {
            playTrack(playbackSource);                    
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Handles taps on the "pause" button of the music controls
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback does nothing unless the service is on this episode.
            pausePlayback();
        }
    }

    /**
     * True only after a connection whose binder yielded a non-null service, until onStop or
     * onServiceDisconnected.
     */
    private boolean audioBound;
    
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reconciles this screen's playlist with the one the service already holds. When the
        // service has none, or an idle one, it takes ours. When both describe the same list, the
        // screen adopts the service's instance. When the service is busy with another list, that
        // list is left alone. When this screen has no playlist yet, it adopts the service's
        // podcast playlist if that playlist was created by this activity class.
        @Override
        public final void onServiceConnected(ComponentName className, 
                IBinder service) {
            // bound to AudioService: get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // If the binder's reference yields null, the method returns early and audioBound stays
            // false, so later code treats the service as unavailable.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Refreshes the seek bar at once, because the service may already be mid-track when
            // the screen binds.
            updateSeekBar();
            if (playlist != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours, and the player type is
                // marked as podcast so that state broadcasts pass this screen's
                // PLAYER_TYPE_PODCAST check.
                if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                } else if (playlist.isSamePlaylist(localPlaylist)) {
                    // song currently playing: use service playlist
                    playlist = localPlaylist;
                } else {
                    // Preparing, Playing and Paused count as active. Only a playlist in another
                    // state, such as Stopped, may be replaced; this keeps the screen from cutting
                    // off audio started elsewhere.
                    final boolean activeState = (localPlaylist.state == PlaybackState.Preparing)
                            || (localPlaylist.state == PlaybackState.Playing)
                            || (localPlaylist.state == PlaybackState.Paused);
                    // When the other playlist is active, the screen keeps its own list and the two
                    // stay separate, so isPlaylistPlaying reports false for this screen.
                    if (activeState == false) {
                        // service playlist idle: replace it with ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                }
                // Lets onPrepareOptionsMenu re-evaluate the goto-current-track item now that a
                // service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the very episode shown here, the time label
                    // starts blinking to signal the pause. Both the index and the item identity
                    // must match.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            final AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }                                
                        }
                    }
                }
            } else {
                // restore playlist from service, if necessary
                final Playlist localPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, for example when opened with no track extra, the
                // screen looks for a running podcast playlist created by this activity. It matches
                // on the full class name or, failing that, on the stored class-name fragment, and
                // then shows that playlist's current track.
                if ((localPlaylist != null) && (localPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
                        final String clazz1 = Podcast31234_Episode.this.getClass().getName();
                        final String clazz2 = localPlaylist.activityClassName;
                        final CharSequence clazz3 = localPlaylist.classNameFragment;
                        if (clazz1.equals(clazz2) || clazz1.contains(clazz3)) {
                            // remote playlist running, so use it
                            playlist = localPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // After this, every method that checks audioService treats playback as unavailable
            // until onStart binds again.
            audioBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder service) {
            // bound to AudioCacheService: get the service instance from the binder
            final ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, cacheBound is set even when the reference yields null;
            // the null check below then skips all work.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared audio cache file and asks to merge in the podcast-specific
                // cache file. onStart repeats the same pair when the service is already bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31234_cache.dat");
                if (playlist != null) {
                    // Shows the cached status of the episode. The saved position is restored only
                    // when the service is not already playing this exact track, because a running
                    // track's live position is shown by updateSeekBar and must not be overwritten.
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        boolean playlistPlaying = (audioService == null) == false
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (playlistPlaying == false) {
                            restoreProgress(item.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which becomes
                    // known only now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the label's visibility, so at the timer's rate the current time blinks.
     * Ticks do nothing until the label has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (blinkVisible ? false : true);
            }
        }
    });
    
    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second while playing. It writes the service position into the seek bar
            // only when the service is on this playlist and track, and it reschedules itself only
            // while the service reports playing. For example, after a pause it stops at the next
            // tick and leaves the last position on screen.
            if (seekBar != null) {
                if ((audioService == null) == false) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        final boolean playlistPlaying = (playlist == null) == false
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (playlistPlaying) {
                            final int curPos = audioService.getPosition();
                            // A position of 0 or below resets the bar and shows "0:00" instead of
                            // formatting the raw value.
                            if (curPos > 0) {
                                seekBar.setProgress(curPos);
                                setCurrentTime(TimeFormatter.formatMillis(curPos));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };
    
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the backgrounds keep their layout colour and only the text
        // colour is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls); 
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is applied even when there is no background colour, so the icons and
        // labels still pick up a theme-derived colour.
        applyToolbarColor(textColor);
    }
    
    private void applyToolbarColor(int color) {
        // -1 means the colour should come from the toolbar theme attribute. If that attribute
        // resolves to 0, textColor keeps its current value, which is the field default on first
        // use.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }           
        // Tints the play and pause icons with SRC_IN, so that only their shapes take the colour
        // and their alpha is kept.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
    }
    
    /**
     * Lazy lookup; it returns null when the layout has no seek bar, and callers check that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the uri and falls back to defValue when no service is
     * bound or the status is NONE. For example, while a downloaded file plays, syncPlaybackState
     * passes PLAYING but the status line shows the cache's own state, such as DOWNLOADED.
     */
    private CacheState resolveCacheState(final String uri, CacheState defValue) {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(uri);
        }
        if (cacheStatus != CacheItem.CacheState.NONE) {
            defValue = cacheStatus;
        }
        return defValue;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * startService comes first so that the service keeps running when this activity later unbinds.
     * It binds only if not bound yet; if it is already bound, the seek bar is refreshed so that
     * the new track's duration and position appear.
     */
    private void startAudioService(final Intent i) {
        startService(i);
        if (audioBound == false) {
            audioBinding = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    
    /**
     * Adds an item only if its id is not in the menu already, so branches of onCreateContextMenu
     * that reach the same option can't produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Download, cancel, stop, rewind, pause and delete return at once. Only the branches that
        // start playback fall through to the shared analytics call after the switch.
        Intent dlIntent;
        PlayMode target;
        switch (item.getItemId()) {
        // Download and play: builds a pending play intent for this playlist and track with a fresh
        // id from IdGenerator. It hands that intent over with the autoplay flag, either directly
        // to the bound cache service or inside a DOWNLOAD intent when the service isn't bound.
        case MENUOPTION_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    final int idYield = IdGenerator.nextId();
                    final PendingIntent pi = Podcast31234.createPlayIntent(this, playlist,
                            trackIndex, item2.title, idYield);
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFile(), false, true, pi);
                    } else {
                        dlIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                        dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                        dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pi);
                        this.startService(dlIntent);
                    }
                    // Leaves the switch to the analytics call; without a playlist or item the case
                    // instead returns true with nothing done.
                    break;
                }
            }
            return true;
        case MENUOPTION_DOWNLOAD:
            // Plain download without autoplay, by direct call when bound or by a DOWNLOAD intent
            // with AUTOPLAY false otherwise.
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            } else {
                dlIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                this.startService(dlIntent);
            }
            return true;
        case MENUOPTION_CANCEL_DOWNLOAD:
            // Cancelling needs the bound service; with no service the item is consumed with no
            // action.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;
        // Forces streaming for an uncached remote episode, whatever the preference says.
        case MENUOPTION_PLAY_STREAM:
            target = PlayMode.STREAM;
            playTrack(target);
            break;
        // Uses the preferred source, so an uncached episode may start a download instead of
        // playing.
        case MENUOPTION_PLAY:
            target = playbackSource;
            playTrack(target);
            break;
        case MENUOPTION_PAUSE:
            // Only pauses when the service is on this playlist and this exact track.
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;
        case MENUOPTION_STOP:
            // Stop needs only the same playlist, not the same track, and is sent as a STOP intent
            // to the audio service.
            if (isPlaylistPlaying()) {
                final Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
        case MENUOPTION_REWIND:
            // Rewind seeks the service to 0 and clears the saved progress of the service's current
            // item. The on-screen bar is reset only when that item is also the one shown, so
            // browsing another episode keeps its own displayed position.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null) {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
        case MENUOPTION_DELETE:
            // Deletes the cached copy of the shown episode, either by direct call or by a DELETE
            // intent to the cache service.
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentFile());
            } else {
                dlIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                startService(dlIntent);
            }
            return true;
        default:
            // Ids this activity did not add go to the superclass handler.
            return super.onContextItemSelected(item);
        }
        // only reached by the options that start playback
        getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * @param mode how to play a remote track that isn't cached yet
     */
    private void playTrack(PlayMode mode) {
        // Each path is taken only for a valid index. A local file plays at once. A cached remote
        // file plays from the cache. An uncached remote file streams in STREAM mode and otherwise
        // starts a download. Live streams and remote items that aren't downloadable reach none of
        // these branches, so nothing happens for them.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service gets this playlist and is marked active before any PLAY intent,
                    // so the intent's TRACK_INDEX refers to the list the service now holds.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                }                   
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Local files need no cache check. The PLAY intent carries the track index,
                    // the player type and the seek bar position in milliseconds, so playback
                    // resumes where the bar shows. The same position is saved to the cache first.
                    if (item.isLocalFile()) {
                        final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                        final int seekTo = getSeekPosition();
                        i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                        if (cacheService != null) {
                            cacheService.setProgress(item.uri, seekTo);
                        }
                        setStatusState(CacheState.PLAYING);
                        startAudioService(i);
                    } else if (!item.isLiveStream() && item.isDownloadable()) {
                        // requires streaming, downloading, or patience
                        if (cacheService != null) {
                            // Cached copy available: play it. The status reads STREAMING only if
                            // the service is already streaming this same file, since the PLAY
                            // intent may simply continue that stream; otherwise it reads PLAYING.
                            if (cacheService.isAvailable(item.uri)) {
                                final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                                final int seekTo = getSeekPosition();
                                i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // getCurrentItem is dereferenced directly, so a bound service is
                                // expected to have a current item here.
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    setStatusState(CacheState.STREAMING);
                                } else {
                                    setStatusState(CacheState.PLAYING);
                                }
                                startAudioService(i);
                            } else {
                                // Not cached and STREAM mode: play over the network. The status
                                // reads PLAYING only if the service is already playing this file
                                // locally, and otherwise STREAMING.
                                if (mode == PlayMode.STREAM) {
                                    final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                    i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                                    final int seekTo = getSeekPosition();
                                    i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                                    cacheService.setProgress(item.uri, seekTo);
                                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isLocalPlayback()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else {
                                        setStatusState(CacheItem.CacheState.STREAMING);
                                    }
                                    startAudioService(i);
                                } else {
                                    // Not cached and not in STREAM mode: start a download instead
                                    // of playing. This happens only when the file isn't already
                                    // queued, downloading, downloaded or playing, its uri is
                                    // non-empty and external storage is available. The current
                                    // seek position is saved first so that later playback can
                                    // resume there.
                                    if (isDownloadable(item.uri)) {
                                        final String uri = item.uri;
                                        if ((uri != null) && (uri.length() > 0)) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                cacheService.setProgress(item.uri, getSeekPosition());
                                                // A false result means the service didn't accept the
                                                // download; the user sees a toast and nothing else
                                                // changes.
                                                final boolean result = cacheService.download(uri, true);
                                                if (result == false) {
                                                    Toast.makeText(
                                                            this,
                                                            R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        this,
                                                        R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote downloadable episode can't be played or downloaded without
                            // the cache service, because availability can't be checked.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false
     * when no cache service is bound. For example, an uri whose last download was CANCELLED can be
     * downloaded again.
     */
    private boolean isDownloadable(final String uri) {
        if (cacheService == null) {
            return false;
        }
        final CacheState state = cacheService.getStatus(uri);
        boolean ok = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING)
                && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
        return ok;
    }
    
    /**
     * Shows pause while playing and play otherwise. It also swaps the click listener of the
     * surrounding buttons view, so a tap anywhere on it does the action of the icon currently
     * shown.
     */
    private void updateControls(final boolean playing) {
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
     * An index for which getItem returns null is ignored, and trackIndex and the screen stay as
     * they were. Otherwise it fills the header, then syncs status, download progress, saved
     * position, duration, menus and playback controls for the new episode.
     */
    private void showTrack(final int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                final String title = item.title, desc = item.description;
                String dateString = "";
                // A parsable date becomes a relative phrase with minute resolution and abbreviated
                // months, measured against the current time. An unparsable date string is shown as
                // it is, and an empty one hides the date line.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
                                DateUtils.MINUTE_IN_MILLIS, 
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
                                        .toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView headerTv = (TextView) findViewById(R.id.title_text);
                if (headerTv != null) {
                    headerTv.setText(title);
                }
                headerTv = (TextView) findViewById(R.id.track_text);
                // Shows the 1-based position, for example trackIndex 2 in a 10-item playlist gives
                // the arguments 3 and 10 for the x_of_y string.
                if ((trackIndex != -1) && (this.playlist != null)) {
                    String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (headerTv != null) {
                        headerTv.setText(trackText);
                        headerTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTv != null) {
                        headerTv.setVisibility(View.GONE);
                    }
                }
                headerTv = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (headerTv != null) {
                        headerTv.setText(dateString);
                        headerTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTv != null) {
                        headerTv.setVisibility(View.GONE);
                    }
                }
                headerTv = (TextView) findViewById(R.id.description_text);
                if (headerTv != null) {
                    if (desc != null) {
                        headerTv.setText(desc);
                    } else {
                        headerTv.setText(getString(R.string.no_description));
                    }
                }
                headerTv = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView text = (TextView) findViewById(R.id.artist_text);
                // artist starts empty and isn't assigned here, so the length check fails and the
                // artist heading, divider and text are hidden.
                String artist = "";
                if (artist.length() > 0) {
                    if (headerTv != null) {
                        headerTv.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTv != null) {
                        headerTv.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final String uri = item.uri;
                updateStatus(uri);
                // The download bar is hidden unless this episode is downloading right now, so a
                // bar left over from the previous episode doesn't stay on screen.
                if (getCacheState(uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Loads the saved position before the duration is known. syncPlaybackState below
                // may then replace it with the live position if the service is on this track.
                restoreProgress(uri);
                // Item durations are in seconds and the seek bar works in milliseconds, so 1800
                // seconds gives a bar maximum of 1800000. With no duration the bar keeps its
                // previous maximum until updateSeekBar reads one from the service.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                final StringBuilder sb = new StringBuilder("Podcast (");
                sb.append(ResourceLookup.getName(this, activityIndex)).append(")");
            }
        }
    }
    
    /**
     * False for null or empty uris, so an empty getCurrentFile result never matches one of them.
     */
    private boolean isCurrentFile(final String uri) {
        boolean ok = (uri == null) == false && (uri.length() > 0) && uri.equals(getCurrentFile());
        return ok;
    }

    /**
     * Without a cache service, or when the saved progress is 0 or below, the seek bar and time
     * label keep their current values.
     */
    private void restoreProgress(String uri) {
        if (cacheService == null) {
            return;
        }
        int progress = cacheService.getProgress(uri);
        if (progress > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    /**
     * The goto item is visible only when the service plays this playlist at a different track than
     * the one shown. The menu is invalidated only when visibility actually changes, to avoid
     * needless menu rebuilds.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            final boolean doVisible = (audioService == null) == false
                    && (trackIndex != -1) && isPlaylistPlaying()
                    && (isCurrentTrack() == false);
            if (gotoTrackItem.isVisible() != doVisible) {
                gotoTrackItem.setVisible(doVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Compares the playlist's own current index, which the service advances when both share the
     * instance, with the shown index.
     */
    private boolean isCurrentTrack() {
        boolean ok = (playlist == null) == false && (playlist.getCurrentIndex() == trackIndex);
        return ok;
    }

    /**
     * Same list as the service's, whichever track is playing.
     */
    private boolean isPlaylistPlaying() {
        final boolean playlistPlaying = (audioService == null) == false
                && (playlist == null) == false
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistPlaying;
    }

    /**
     * Same list and the service's current track is the one shown; most position and pause updates
     * require this.
     */
    private boolean isPlayingCurrentTrack() {
        final boolean playlistPlaying = (audioService == null) == false
                && (playlist == null) == false
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
        return playlistPlaying;
    }

    private void setTotalTime(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }
    
    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown episode,
     * and calls supportInvalidateOptionsMenu only if some visibility changed. With no cache
     * service or no playlist, all three are hidden. Here the cancel item follows DOWNLOADING only,
     * while onPrepareOptionsMenu also counts QUEUED when it next runs.
     */
    private void updateMenuItems() {
        boolean requireRefresh = false;
        if (cacheService != null) {
            if (playlist != null) {
                final String uri = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                // Downloads apply only to remote items with no cached copy yet.
                boolean okForDownloads = ((item == null) == false) && item.isRemote();
                okForDownloads = okForDownloads && (cacheService.isAvailable(uri) == false);
                if (downloadItem != null) {
                    boolean current = downloadItem.isVisible();
                    boolean updated = okForDownloads && isDownloadable(uri);
                    if (current != updated) {
                        downloadItem.setVisible(updated);
                        requireRefresh = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    boolean current = cancelDownloadItem.isVisible();
                    boolean updated = okForDownloads && isDownloading(uri);
                    if (current != updated) {
                        cancelDownloadItem.setVisible(updated);
                        requireRefresh = true;
                    }
                }
                if (deleteItem != null) {
                    boolean current = deleteItem.isVisible();
                    // Delete is offered for downloadable items that have a cached copy, even while
                    // they are playing.
                    boolean updated = (item != null) && item.isDownloadable() && cacheService.isAvailable(getCurrentFile());
                    if (current != updated) {
                        deleteItem.setVisible(updated);
                        requireRefresh = true;
                    }
                }
            } else {
                // no playlist
                if (downloadItem != null) {
                    if (downloadItem.isVisible()) {
                        downloadItem.setVisible(false);
                        requireRefresh = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    if (cancelDownloadItem.isVisible()) {
                        cancelDownloadItem.setVisible(false);
                        requireRefresh = true;
                    }
                }
                if (deleteItem != null) {
                    if (deleteItem.isVisible()) {
                        deleteItem.setVisible(false);
                        requireRefresh = true;
                    }
                }
            }
        } else {
            // no cache service
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    requireRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    requireRefresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    requireRefresh = true;
                }
            }
        }
        if (requireRefresh) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * False without a cache service. Used for the cancel entries, since a queued download can be
     * cancelled as well.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        if (cacheService == null) {
            return false;
        }
        final CacheState state = cacheService.getStatus(uri);
        final boolean result = (state == CacheItem.CacheState.QUEUED)
                || (state == CacheItem.CacheState.DOWNLOADING);
        return result;
    }
    
    private boolean isDownloading(final String uri) {
        if (cacheService == null) {
            return false;
        }
        boolean ok = cacheService.getStatus(uri) == CacheState.DOWNLOADING;
        return ok;
    }
    
    /**
     * NONE when no cache service is bound, so callers see "no cache info" instead of null.
     */
    private CacheState getCacheState(String uri) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(uri);
        }
        return result;
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }
    
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * STOPPED and READY clear the status line, and every other state shows its own label. For
     * example, PAUSED shows the paused label and READY shows nothing.
     */
    private void setStatusState(final CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED)
                    || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }
    
    /**
     * Resets only what is on screen; the saved cache progress is left untouched.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");        
    }

    /**
     * Acts only when the service is on this playlist and track. It marks the cache entry PAUSED
     * before sending PAUSE, so the cached status already reads paused when the state broadcast
     * comes back.
     */
    private void pausePlayback() {
        boolean playlistPlaying = (audioService == null) == false
                && (playlist == null) == false
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
        if (playlistPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers check
     * their uri is non-empty before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFile() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }
    
    /**
     * Seek bar progress in milliseconds, or 0 when there is no bar. Used as the SEEK_TO for play
     * requests.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Brings the controls and status line in line with the service's current state, for the same
     * four states as the STATE_CHANGED broadcast. It does nothing while no audio service is bound.
     */
    private void syncPlaybackState() {
        if ((audioService == null) == false) {
            updateControls(audioService.isPlaying());
            final PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                setStatusState(cacheState);
            } else if (playbackState == PlaybackState.Paused) {
                startBlinking();
                setStatusState(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                setStatusState(cacheState);                            
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // Shows "buffering" only for remote items that must come from the
                            // network, because the cache service is missing or holds no copy.
                            if ((cacheService != null) == false || (cacheService.isAvailable(item.uri) == false)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Without a cache service the status line keeps its current text.
     */
    private void updateStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
            setStatusState(cacheState);
        }
    }
    
    /**
     * Looks up the seek bar again on each call, because onStop clears the field. When the service
     * is prepared on this track, the bar and times come from the service and the one-second
     * updater starts if it is playing. Otherwise the saved cache position is shown. The change
     * listener is installed only while a service is bound.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if ((getSeekBar() == null) == false) {
            if ((audioService == null) == false) {
                final boolean playlistPlaying = (playlist == null) == false
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.currentTrackIndex == trackIndex);
                if (audioService.isPrepared() && playlistPlaying) {
                    // The service duration is in milliseconds and replaces the item-duration
                    // maximum that showTrack set, so bar units match getPosition.
                    seekBar.setMax(audioService.getDuration());
                    final int current = audioService.getPosition();
                    if (current > 0) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.formatMillis(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int total = audioService.getDuration();
                    String timeString = "0:00";
                    if (total > 0) {
                        timeString = TimeFormatter.formatMillis(total);
                    }
                    setTotalTime(timeString);
                    
                    // Starts the progressUpdater loop; it keeps going only while the service
                    // plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if ((cacheService != null) && (item != null)) {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // No cache data: the bar resets, but the time label keeps its text.
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean updatedByUser) {
                        // Only user drags act. A drag seeks the service when it is on this track,
                        // and always saves the position to the cache, so a later play starts from
                        // the dragged point through getSeekPosition.
                        if (updatedByUser) {
                            if ((audioService == null) == false) {
                                final boolean playlistPlaying = (playlist == null) == false
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && (audioService.currentTrackIndex == trackIndex);
                                if (playlistPlaying) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                
                // Shows pause only if the service is playing this exact track; otherwise play is
                // shown even while other audio runs.
                updateControls(audioService.isPlaying() && playlistPlaying);
            }
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping needs the label, and the label is forced visible so that a blink tick can't leave
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist = Podcast31234_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }
    
    /**
	 * Detect and handle menu item events. The following menu items are handled:
	 * <b>Download, Cancel Download, Delete, Share, Goto Current Track, Preferences, Rewind, Stop</b>
	 * 
	 * @see Podcast31234_Episode#onCreateOptionsMenu(Menu)
	 * @see Podcast31234_Episode#onPrepareOptionsMenu(Menu)
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Share and preferences build an intent and break to the startActivity call after the
        // switch. Every other handled id returns true directly.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    final Intent dlIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    final Intent dlIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    startService(dlIntent);
                }
                return true;
            // Builds the text "title (details) uri". The details are artist, album and date in
            // that order, joined by ", ", with any empty part left out. For example, with title
            // "Ep 5", artist "Host" and no album or date, the message is "Ep 5 (Host) " followed
            // by the track uri. With no artist, album or date it is just the title, a space and
            // the uri.
            case R.id.share: {
                String shareText = getTitle().toString();
                String message = "";
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String dateText = track.date;
                        boolean usesArtist = (artist == null) == false && (artist.length() > 0);
                        boolean usesAlbum = (album == null) == false && (album.length() > 0);
                        boolean usesDate = (dateText == null) == false && (dateText.length() > 0);
                        if (usesArtist || usesAlbum || usesDate) {
                            message += title + " (";
                            if (usesArtist) {
                                message += artist;
                                if (usesAlbum) {
                                    message += ", " + album;
                                }
                                if (usesDate) {
                                    // A date that can't be parsed is dropped, so with only a date
                                    // present the details can be just "()".
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (usesAlbum) {
                                message += album;
                                if (usesDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (usesDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    message += DateUtils.formatDateTime(this, date.getTime(), 
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            message += ")";
                        } else {
                            message += title;
                        }
                        message += " ";
                        message += track.uri;
                    }
                    // With a playlist but no track at trackIndex, the message stays empty and
                    // replaces the screen title; the screen title is used only when there is no
                    // playlist.
                    shareText = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.goto_current_track:
                // Jumps the screen to the track the playlist marks as current. -1 means nothing is
                // current, and the user is told so with a toast.
                if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu's rewind option.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            final AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Same stop as the context menu: a STOP intent, sent only when the service holds
                // this playlist.
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences. onStart reads the default play mode again on
                // return, so a change applies at once.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the episode controls into the stub, wires click listeners and context menus on
        // the play, pause and buttons views, resolves activityIndex, and restores trackIndex.
        // Services and receivers are set up later in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31234_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout, instead of the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the controls opens the context menu built in onCreateContextMenu.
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
        
        if (activityIndex == -1) {
            activityIndex = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31234");
        }
        
        // The restored index is shown here only if a playlist is already loaded; otherwise onStart
        // shows it once the playlist arrives from the manager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // With a playlist but no restored index, the launch intent picks the track, and the
        // playlist is refreshed from the manager before it is shown.
        if (playlist != null) {
            if (trackIndex == -1) {
                final Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast31234_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ll);
        
        // Volume keys on this screen change the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the theme's toolbar colour until a swatch colour arrives.
        applyToolbarColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are added only when the cache service is bound and a playlist exists; otherwise
        // the menu has only its header. Remote, uncached episodes get download, cancel, stream,
        // pause and stop. Other episodes get play, pause and stop. Rewind and delete depend on the
        // seek position and on whether a cached copy exists.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            if ((playlist == null) == false) {
                AudioItem item = playlist.getItem(trackIndex);
                // Same test as the options menu: a remote item with no cached copy.
                final boolean okForDownloads = (item != null) && (item.isRemote())
                        && (cacheService.isAvailable(getCurrentFile()) == false);
                if (okForDownloads) {
                    if (downloadEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, MENUOPTION_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENUOPTION_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, MENUOPTION_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    
                    // Streaming is offered unless the cache already reports the file as streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = true;
                    if (cacheService != null) {
                        final CacheState cacheState = cacheService.getStatus(getCurrentFile());
                        final boolean usingCache = (cacheState == CacheItem.CacheState.STREAMING)
                                || (cacheState == CacheItem.CacheState.DOWNLOADING)
                                || (cacheState == CacheItem.CacheState.DOWNLOADED)
                                || (cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.PAUSED);
                        canStream = usingCache == false;
                    }
                    if (canStream) {
                        addMenuItem(menu, MENUOPTION_PLAY_STREAM, R.string.audio_context_menu_stream);
                    }
                        
                    final boolean playlistPlaying = (audioService == null) == false
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == trackIndex);
                    if (playlistPlaying && audioService.isPlaying()) {
                        addMenuItem(menu, MENUOPTION_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (playlistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENUOPTION_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // ok for downloads not applicable for this selection
                    if (audioService == null) {
                        final boolean playlistPlaying = (audioService == null) == false
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (playlistPlaying == false
                                    || (audioService.isPlaying() == false)) {
                            addMenuItem(menu, MENUOPTION_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        final boolean playlistPlaying = (audioService == null) == false
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        if (playlistPlaying == false
                                || (audioService.isPlaying() == false)) {
                            addMenuItem(menu, MENUOPTION_PLAY, R.string.audio_context_menu_play);
                        }
                        if (playlistPlaying && audioService.isPlaying()) {
                            addMenuItem(menu, MENUOPTION_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (playlistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENUOPTION_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears only when the bar shows a position past the start.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, MENUOPTION_REWIND, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears whenever a cached copy exists, whatever the download flag says.
                if (cacheService.isAvailable(getCurrentFile())) {
                    addMenuItem(menu, MENUOPTION_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int iconId = R.drawable.ic_share_black_24dp;
                    share.setIcon(iconId);
                }
            }
        } else {
            // sharing disabled - remove share item
            menu.removeItem(R.id.share);
        }
        // Hands over to the superclass overload with the inflater and a flag, and returns its
        // result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout as onCreate.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ll);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        // Order matters. The playlist and track are loaded first, so that the service callbacks
        // which run later find them. Then the play mode preference is read, both services are
        // bound, the receivers are registered, and the seek bar is refreshed.
        super.onStart();
        // Keeps a playlist that onCreate, onNewIntent or a service connection already set.
        if (playlist == null) {
            playlist = Podcast31234_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a change made in preferences applies to the next play.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // load audio service
        if (audioBound == false) {
            if (audioBinding == false) {
                audioBinding = true;
                final Intent audioIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null,
                        getApplicationContext(), AudioService.class);
                audioIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                // The audio service is only bound here, not started; startAudioService starts it
                // later when playback is requested.
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // load cache service
        if (cacheBound == false) {
            if (cacheBinding == false) {
                cacheBinding = true;
                final Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds. BIND_IMPORTANT raises its priority while bound.
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // Already bound, so no new connection callback will come; the cache selection and
            // merge are requested again directly.
            if ((cacheService == null) == false) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31234_cache.dat");
            }
        }
        
        // register each receiver only once
        if (audioReceiver == null) {
            // Covers the state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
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
            // The cache receiver handles more actions than this filter lists; only the actions
            // added here are delivered to it.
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
        // Runs before the audio connection usually exists, so it may do nothing.
        // onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist == null) == false && (audioService == null) == false) {
                final boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                final int audioTrack = playlist.getCurrentIndex();
                // Goto is visible only when the service plays this playlist and its current index
                // is set and differs from the shown track.
                gotoTrackItem.setVisible(playlistRunning && (audioTrack != -1) && (audioTrack != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // The download items need the download flag, a bound cache service and a playlist. If any
        // is missing, all three items are hidden.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            final String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean okForDownloads = (item != null)
                    && (item.isRemote())
                    && (cacheService.isAvailable(uri) == false);
            if (downloadItem != null) {
                downloadItem.setVisible(okForDownloads && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(okForDownloads && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable()
                        && cacheService.isAvailable(getCurrentFile()));
            }
        } else {
            // downloads unavailable: hide download items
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
    public void onStop() {
        super.onStop();
        // Requests the cache save while cacheService still holds its reference, since it is nulled
        // a few lines below.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding and resetting both the bound and binding flags lets the next onStart bind
        // afresh. Nulling the service makes every later check treat it as gone.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // Views are dropped so that the lazy getters look them up again after a restart.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return adHelperState.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        // Layout whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_episode_main);        
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31234_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen to the base activity.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles FileDownloader broadcasts for the shown episode only, matched by FROM_URI against
     * getCurrentFile. Progress updates drive the status text and the download bar, while cancel
     * and error hide the bar. Each handled case refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri == null) == false && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        long size = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                        // With a known total, both byte counts go through toProgressUnits, so the
                        // bar's maximum and progress share one scale. The bar hides once progress
                        // reaches the maximum.
                        if (length > 0) {
                            String statusMessage = TimeFormatter.formatProgress(context, size, length,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(statusMessage);
                            int progress = TimeFormatter.toProgressUnits(size);
                            int max = TimeFormatter.toProgressUnits(length);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if ((downloadProgress == null) == false) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                int visibility = progress < max ? View.VISIBLE : View.GONE;
                                downloadProgress.setVisibility(visibility);
                            }
                        } else {
                            // Unknown total length (0 or less): only the downloaded byte count is
                            // shown, and the bar is left as it is.
                            String statusMessage = TimeFormatter.formatProgress(context, size,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(statusMessage);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri == null) == false && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((uri == null) == false && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        // A non-empty message from the service is shown inside the error string;
                        // otherwise the generic ERROR label is shown.
                        if ((errorMessage == null) == false && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            final CacheState cacheState = CacheItem.CacheState.ERROR;
                            setStatusState(cacheState);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
        
    }
    
    /**
     * Lazy lookup shared with the progress handler; it does nothing if the layout has no download
     * bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches cache service broadcasts by action. Apart from LOADED, which is matched by
         * cache file name, each branch acts only when the broadcast's uri or file equals the shown
         * episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if ((filename == null) == false) {
                    // Reacts only to the two cache files this activity selects and merges.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast31234_cache.dat")) {
                        updateMenuItems();                            
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri == null) == false && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled the same way. The bar
                // is hidden, the status reads DOWNLOADED, and the cache entry is marked DOWNLOADED
                // too.
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri == null) == false && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if (cacheService != null) {
                            if ((fromUri == null) == false) {
                                if ((playlist == null) == false) {
                                    // -1 means the service is not on this track. Then only the
                                    // status is stored and any saved progress stays as it was. For
                                    // example, with the service at 42000 ms, 42000 is stored
                                    // together with DOWNLOADED.
                                    int progress = -1;
                                    // Only when the service is on this playlist and track is its
                                    // live position stored together with the status.
                                    if (isPlayingCurrentTrack()) {
                                        progress = audioService.getPosition();
                                    }
                                    if (progress != -1) {
                                        cacheService.setProgressAndStatus(fromUri,
                                                progress, CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri == null) == false && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Shows "deleted" for 4500 ms, then rebuilds the status from the service
                        // state (playing or paused) or from the cache. This way a deletion during
                        // playback doesn't leave "deleted" on screen.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheState.PAUSED);
                                        } else {
                                            if ((cacheService == null) == false) {
                                                setStatusState(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if ((cacheService == null) == false) {
                                            setStatusState(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast31234_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri == null) == false && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if ((fromUri == null) == false && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        if ((errorMessage == null) == false && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if ((fileName == null) == false && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFile())) {
                        final String stateString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                        if ((stateString == null) == false) {
                            // The STATUS extra must be the exact name of a CacheState constant,
                            // because valueOf throws IllegalArgumentException for any other
                            // string.
                            final CacheState state = CacheItem.CacheState.valueOf(stateString);
                            setStatusState(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Receiver class for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                // player state changed, playing or paused
                String stateString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                // Defaults to 0, which never equals PLAYER_TYPE_PODCAST, so broadcasts without a
                // player type count as other audio.
                int pr = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // check for current item  
                boolean mediaRunning = (pr == PLAYER_TYPE_PODCAST)
                        && playlist != null
                        && item != null
                        && (playlist.getCurrentIndex() == trackIndex)
                        && item.isSameAs(playlist.getCurrentItem());
                // The broadcast applies only when the podcast player's current item is the same as
                // this playlist's current item and that index is the shown one.
                if (mediaRunning) {
                    // STATE must name a PlaybackState constant exactly; valueOf throws for any
                    // other string.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    // update button state
                    updateControls(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // While playing, a cached status such as DOWNLOADED takes priority over
                        // the PLAYING label.
                        CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        setStatusState(cacheState);                            
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (track.isRemote()) {
                                    if ((cacheService == null)
                                            || (cacheService.isAvailable(track.uri) == false)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // After playback starts, the goto item is re-evaluated, because the service's
                    // track may now differ from the one shown.
                    if (state == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for other audio resets this screen to not playing: progress
                    // cleared, play button shown, blinking stopped.
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                // The position is shown and saved to the cache only when the broadcast names the
                // shown file, so progress of other episodes never overwrites this one.
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if ((cacheService == null) == false) {
                        cacheService.setProgress(fileName, progress);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text changes
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it plays this playlist. -1 is
                // passed to showTrack, which ignores it because getItem gives no item.
                int newTrack = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrack);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Without a bound service the error is ignored, since the screen can't tell which
                // audio it came from.
                if ((audioService == null) == false) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }
}
