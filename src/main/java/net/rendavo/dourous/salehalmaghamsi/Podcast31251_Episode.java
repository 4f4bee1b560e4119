/*
 * Shows one podcast episode and drives its playback and download through two bound services: an
 * audio player service and an audio cache service. onStart loads the playlist, binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters,
 * so service references and receivers exist only between those two callbacks. The connections and
 * receivers pass state changes into shared helpers (onPlaybackStateChanged, updateStatusState,
 * updateSeekBar, updateMenuItems) that keep the buttons, seek bar, status text and menu items in
 * step. The page's track is trackIndex in playlist. Handlers react only when a broadcast's file
 * URI equals that track's URI, or when the service's playlist and track index match the page's.
 * Positions are kept in milliseconds and written to the cache service so restoreProgress can put
 * them back later.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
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
 * Detail activity for a single episode. Its state is spread across the bound service references,
 * the playlist and trackIndex pair, and lazily looked-up views that are re-found after onStop
 * clears them.
 */
public class Podcast31251_Episode extends AndromoActivity {

    /**
     * Click handler installed on the play button and, while the track is not playing, on the
     * buttons container. It plays using the preferred play mode that onStart reads from
     * preferences.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            startPlayback(Podcast31251_Episode.this.playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler installed on the pause button and, while playing, on the buttons container.
     * pausePlayback ignores the click unless the audio service is on this page's track.
     */
    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it runs only while the page is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A state change counts for this page only when it comes from player type 2, concerns
            // the playlist's current item, and that current index is this page's trackIndex. Any
            // other state change, such as another track starting, puts the page back to its idle
            // look.
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // PlaybackState.valueOf throws if the STATE extra is null or is not a constant
                // name, so the service must always send a valid name.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
                    // After a change to Playing, the page returns here without touching the idle
                    // look. It only refreshes the "go to current track" item, because the playing
                    // track may differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                        return;
                    }
                } else
                {
                    // Idle look: position back to 0:00, play button shown, and the time text made
                    // steadily visible.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
                return;
            }
            // Position ticks from the service move the seek bar and time text. They are also saved
            // in the cache so the spot can be restored when the page reopens.
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (isCurrentFile(s))
                {
                    int i = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up lazily, because onStop drops the cached
                    // reference.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.formatMillis(i));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(s, i);
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;
            // TRACK_CHANGED moves the page to the service's new track, but only when the service
            // is playing this page's playlist. The default of -1 is passed to loadTrack unchanged,
            // and loadTrack ignores any index for which the playlist returns no item.
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(newTrackIndex);
                return;
            }
            // Player errors only update the status line, and only while the audio service is
            // bound.
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action) && audioService != null)
                updateStatusState(CacheItem.CacheState.ERROR);
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader. Each one is
     * filtered by its FROM_URI extra against the URI of the page's current track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String s = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                // getCurrentFileUri returns an empty string when there is no track, and the length
                // check rules out an empty URI, so a broadcast without a URI never matches.
                if (s != null && s.length() > 0 && s.equals(getCurrentFileUri()))
                {
                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the progress bar shows the
                    // ratio. With an unknown total (0), only the byte count so far is shown.
                    if (totalBytes > 0L)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar's range comes from TimeFormatter.toProgressUnits rather than raw
                        // longs. ProgressBar takes int values, and a byte count can be larger than
                        // an int can hold.
                        int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            ProgressBar progressbar = downloadProgress;
                            byte byte0;
                            // The bar is VISIBLE (0) while unfinished and GONE (8) once complete.
                            // For example, 50 of 100 units keeps it shown, and 100 of 100 hides
                            // it.
                            if (progressUnits < totalUnits)
                                byte0 = 0;
                            else
                                byte0 = 8;
                            progressbar.setVisibility(byte0);
                        }
                    } else
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A progress change can change which download, cancel and delete items should
                    // be shown, so the menu is re-evaluated.
                    updateMenuItems();
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String s1 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s1 != null && s1.length() > 0 && s1.equals(getCurrentFileUri()))
                {
                    updateStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String s2 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s2 != null && s2.length() > 0 && s2.equals(getCurrentFileUri()))
                {
                    String s3 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown verbatim in a
                    // formatted string. Otherwise the generic ERROR label of the cache state is
                    // used.
                    if (s3 != null && s3.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            s3
                        }));
                    else
                        updateStatusState(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }

        public FileDownloaderReceiver()
        {
            super();
        }
    }

    /**
     * Receives the cache service's broadcasts. Most branches act only on the current track's URI;
     * LOADED instead checks the cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
            {
                String s = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                // The two file names are the ones onStart and the cache connection pass to
                // selectCache and requestMerge. A load of either can change what is cached, so the
                // menu is re-evaluated.
                if (s != null && (s.equals("audio_cache.dat") || s.equals("Podcast31251_cache.dat")))
                    updateMenuItems();
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String s1 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s1 != null && s1.length() > 0 && s1.equals(getCurrentFileUri()))
                    updateMenuItems();
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the download bar,
            // refresh the menu, show the DOWNLOADED status and record the status in the cache.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String s2 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s2 != null && s2.length() > 0 && s2.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusState(CacheItem.CacheState.DOWNLOADED);
                    // The position stays -1 unless the audio service is on this exact track. In
                    // that case the live playback position is stored together with the new status.
                    // Otherwise only the status is stored, and any saved progress is left as it
                    // was.
                    int i = -1;
                    if (s2 != null && cacheService != null && playlist != null)
                    {
                        if (isPlayingThisTrack())
                            i = audioService.getPosition();
                        if (i != -1)
                            cacheService.setProgressAndStatus(s2, i, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(s2, CacheItem.CacheState.DOWNLOADED);
                    }
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
            {
                String s3 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s3 != null && s3.length() > 0 && s3.equals(getCurrentFileUri()))
                {
                    // The "deleted" text is shown at once. The delayed task below replaces it with
                    // the real state, so the message is only temporary.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    Handler handler1 = handler;
                    if (handler1 != null)
                    {
                        // Restore the regular status text after the "deleted" message has been shown
                        Runnable runnable = new Runnable() {

                            // Picks the status in priority order. Live playing and paused states
                            // from the audio service come first. After that comes the cache
                            // service's stored state for the current track. If neither service is
                            // bound, the status line keeps its text.
                            public final void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        updateStatusState(CacheItem.CacheState.PLAYING);
                                    else
                                    if (audioService.isPaused())
                                        updateStatusState(CacheItem.CacheState.PAUSED);
                                    else
                                    if (cacheService != null)
                                        updateStatusState(cacheService.getStatus(getCurrentFileUri()));
                                } else
                                if (cacheService != null)
                                    updateStatusState(cacheService.getStatus(getCurrentFileUri()));
                                updateMenuItems();
                            }

                        };
                        // The handler runs on the thread that created the activity. The delay
                        // gives the "deleted" message 4.5 seconds before it is replaced.
                        handler.postDelayed(runnable, 4500L);
                    }
                    Toast.makeText(Podcast31251_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String s4 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s4 != null && s4.length() > 0 && s4.equals(getCurrentFileUri()))
                {
                    updateStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
            {
                String s5 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (s5 != null && s5.length() > 0 && s5.equals(getCurrentFileUri()))
                {
                    String s6 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (s6 != null && s6.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            s6
                        }));
                    else
                        updateStatusState(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
                return;
            }
            // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI. Its STATUS extra
            // must be a CacheState constant name, or valueOf throws.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String s7 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (s7 != null && s7.length() > 0 && s7.equals(getCurrentFileUri()))
                {
                    String s8 = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (s8 != null)
                    {
                        CacheItem.CacheState cachestate = CacheItem.CacheState.valueOf(s8);
                        updateStatusState(cachestate);
                        updateMenuItems();
                    }
                }
                return;
            }
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }


    /**
     * Views below are looked up lazily and cached. Several are found again on demand, because
     * onStop clears statusText and seekBar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and an unbind or a disconnect. startAndBind and onStart
     * use it to avoid binding twice.
     */
    private boolean audioServiceConnected;
    /**
     * Bound audio player. It is null before the connection and after onStop, so every use checks
     * for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service. It is null before binding and after onStop. Many operations fall back
     * to sending intents to the service when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set when onStart has asked for the cache service but the connection has not yet come back.
     * It stops a second start and bind in the meantime.
     */
    private boolean cacheServiceStarting;
    /**
     * Set when a bind to the audio service has been requested. It is cleared only in onStop, so
     * onStart and startAndBind do not ask again before the connection arrives.
     */
    private boolean serviceBindRequested;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private TextView statusText;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Playlist shown by this page. It can be replaced by the service's own instance when both
     * describe the same playlist, so that the current index is shared.
     */
    private Playlist playlist;
    /**
     * Index of the page's track in playlist. -1 means no track has been loaded yet. It is saved
     * under "Track" in onSaveInstanceState.
     */
    private int trackIndex;
    private View buttonsView;
    private SeekBar seekBar;
    private BlinkTimer blinker;
    /**
     * Phase of the blinking time text. The blinker task flips it on every tick.
     */
    private boolean textBlinkVisible;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Gates the download-related menu entries, both in the options menu and in the context menu.
     */
    private static boolean downloadsEnabled;
    private boolean shareEnabled;
    private ProgressBar downloadProgress;
    /**
     * Play mode used by the play button. onStart replaces the STREAM default with the user's
     * preference.
     */
    private PlayMode playMode;
    /**
     * Created when the activity is constructed, so delayed tasks posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int accentColor;
    /**
     * Resource-derived id of the podcast, looked up once in onCreate when still -1.
     */
    int podcastId = -1;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Connection to the audio service. On connect it reconciles the page's playlist with whatever
     * the service is already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder holds a reference to the service. If that reference yields null, the page
            // stays unconnected and later calls see audioService as null.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            updateSeekBar();
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service playlist is adopted when it is the same playlist, so the page and
                // the service share the current index. The page's playlist replaces the service's
                // only when the service has none, or is not preparing, playing or paused. This way
                // a visit to this page does not cut off another playlist that is in use.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                    } else
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // If the service is paused on this very track, stopBlink starts the blinker so the
                // paused position flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem audioitem = playlist.getCurrentItem();
                    if (audioitem != null && audioitem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
                return;
            }
            // With no playlist of its own, the page takes over the service's playlist. This
            // happens only if the service uses player type 2 and the playlist names this activity
            // class, by exact name or by a contained fragment. The page then jumps to the
            // service's current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
            {
                String s = getClass().getName();
                if (s.equals(servicePlaylist.activityClassName) || s.contains(servicePlaylist.classNameFragment))
                {
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        // Called when the service goes away without an unbind. Clearing both fields makes later
        // calls take their "no service" paths.
        public final void onServiceDisconnected(ComponentName componentname)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache files and brings the page's
     * status and saved position up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null)
            {
                // The shared cache file is selected first. The podcast-specific file is then
                // requested for merging into it, the same order onStart uses when the service is
                // still bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31251_cache.dat");
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null)
                    {
                        updateStatus(audioitem.uri);
                        boolean serviceOnThisTrack = false;
                        if (audioService != null)
                        {
                            Playlist pagePlaylist = playlist;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean sameTrack = false;
                            if (pagePlaylist.isSamePlaylist(servicePlaylist))
                            {
                                int serviceTrackIndex = audioService.currentTrackIndex;
                                int pageTrackIndex = trackIndex;
                                sameTrack = false;
                                if (serviceTrackIndex == pageTrackIndex)
                                    sameTrack = true;
                            }
                            serviceOnThisTrack = sameTrack;
                        }
                        // A saved position is restored only when the audio service is not on this
                        // track. Otherwise the live position shown by updateSeekBar would be
                        // overwritten by an older stored one.
                        if (!serviceOnThisTrack)
                            restoreProgress(audioitem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Repeating task that keeps the seek bar in step with the service once a second. It
     * reschedules itself only while the service reports playing, so a pause or stop ends the loop
     * after one more update.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run()
        {
            // Returns straight away with no view, no service, or a service that is neither playing
            // nor paused. Because it does not reschedule, this also ends the loop.
            if (seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused())
                return;
            boolean serviceOnThisTrack = false;
            if (playlist != null)
            {
                Playlist pagePlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameTrack = false;
                if (pagePlaylist.isSamePlaylist(servicePlaylist))
                {
                    int serviceTrackIndex = audioService.currentTrackIndex;
                    int pageTrackIndex = trackIndex;
                    sameTrack = false;
                    if (serviceTrackIndex == pageTrackIndex)
                        sameTrack = true;
                }
                serviceOnThisTrack = sameTrack;
            }
            // The bar moves only while the service is on this page's track. The loop can still
            // continue when the service has moved to another track, but the page's bar stays put.
            if (serviceOnThisTrack)
            {
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }

    };

    /**
     * Sets up default state. The blink task toggles the current-time text between VISIBLE (0) and
     * INVISIBLE (4) each time BlinkTimer runs it.
     */
    public Podcast31251_Episode()
    {
        playlist = null;
        trackIndex = -1;
        serviceBindRequested = false;
        blinker = new BlinkTimer(new Runnable() {

            public final void run()
            {
                if (timeCurrentText != null)
                {
                    TextView textview;
                    int i;
                    if (textBlinkVisible)
                        i = 0;
                    else
                        i = 4;
                    textview = timeCurrentText;
                    textview.setVisibility(i);
                    textBlinkVisible = !textBlinkVisible;
                }
            }

        });
        shareEnabled = false;
        playMode = PlayMode.STREAM;
        accentColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }

    /**
     * Lazily finds the seek bar. It returns null if the layout has none, so callers check before
     * use.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's stored state for the file over the given fallback, unless that
     * stored state is NONE. For example, when playing a file the cache marks DOWNLOADED, the
     * status shows DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String s, CacheItem.CacheState cachestate)
    {
        CacheItem.CacheState cachestate1;
        if (cacheService != null)
            cachestate1 = cacheService.getStatus(s);
        else
            cachestate1 = CacheItem.CacheState.NONE;
        if (cachestate1 != CacheItem.CacheState.NONE)
            cachestate = cachestate1;
        return cachestate;
    }

    /**
     * Tints the play and pause icons and the time, status, track and date texts with one accent
     * color. An argument of -1 means "take the color from the toolbar theme attribute". If that
     * attribute is 0, the current accentColor is kept.
     */
    private void applyToolbarColor(int i)
    {
        if (i == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        } else
        {
            accentColor = i;
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.status_text);
        if (textview1 != null)
            textview1.setTextColor(accentColor);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(accentColor);
        TextView textview3 = (TextView)findViewById(R.id.track_text);
        if (textview3 != null)
            textview3.setTextColor(accentColor);
        TextView textview4 = (TextView)findViewById(R.id.date_text);
        if (textview4 != null)
            textview4.setTextColor(accentColor);
    }

    /**
     * Starts the audio service with a command intent so it keeps running after unbinding. It binds
     * only when not already connected; flag 1 is BIND_AUTO_CREATE. When already connected, the
     * seek bar is refreshed straight away instead of waiting for onServiceConnected.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected)
        {
            serviceBindRequested = true;
            bindService(intent, audioConnection, 1);
        } else
        {
            updateSeekBar();
        }
    }

    /**
     * Context menus can be rebuilt for the same menu object, so an item is added only when its id
     * is not already present. This prevents duplicate entries.
     */
    private static void addMenuItemIfMissing(ContextMenu contextmenu, int itemId, int titleResId)
    {
        if (contextmenu.findItem(itemId) == null)
            contextmenu.add(0, itemId, 0, titleResId);
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label.
     */
    private void updateStatusState(CacheItem.CacheState cachestate)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            if (cachestate == CacheItem.CacheState.STOPPED || cachestate == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cachestate.getLabel(this));
    }

    /**
     * Maps a playback state from the audio service onto the buttons, blinking time and status
     * line. Playing keeps the time steady and refreshes the bar. Paused makes it blink. Stopped
     * resets to 0:00. Preparing shows "buffering" for a remote file that is not cached. Any other
     * state changes only the buttons.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state)
    {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState cachestate;
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlink();
            // While playing, a non-NONE cache state such as STREAMING or DOWNLOADED takes priority
            // over the plain PLAYING label.
            cachestate = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        } else
        if (state == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            cachestate = CacheItem.CacheState.PAUSED;
        } else
        if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();
            cachestate = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        } else
        {
            if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isRemote() && (cacheService == null || !cacheService.isAvailable(audioitem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
            // Preparing and any unlisted state return here, so the status line is not overwritten
            // by a cache state.
            return;
        }
        updateStatusState(cachestate);
    }

    /**
     * Starts playing the page's track, choosing among local playback, cached playback, streaming,
     * or downloading first. It needs a valid trackIndex. Each play intent carries the track index,
     * player type 2 and the seek bar position in ms. The same position is saved in the cache so a
     * later visit resumes from it.
     */
    private void startPlayback(PlayMode playmode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service is given this playlist before the play command, so the TRACK_INDEX in the
        // intent refers to this page's list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem == null)
            return;
        if (audioitem.isLocalFile())
        {
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
            if (cacheService != null)
                cacheService.setProgress(audioitem.uri, seekPosition);
            updateStatusState(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
            return;
        }
        // Live streams and items that are neither local nor remote are not played from here.
        if (audioitem.isLiveStream() || !audioitem.isRemote())
            return;
        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A remote file already in the cache is played without streaming. The status says
        // STREAMING only if the service reports it is still streaming this same file.
        if (cacheService.isAvailable(audioitem.uri))
        {
            Intent cachedPlayIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            cachedPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
            cachedPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            cachedPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(audioitem.uri, seekPosition);
            updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBind(cachedPlayIntent);
            return;
        }
        // In STREAM mode an uncached remote file is played over the network. The status becomes
        // PLAYING only when the service reports local playback of this same file.
        if (playmode == PlayMode.STREAM)
        {
            Intent streamPlayIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            streamPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
            streamPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            streamPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(audioitem.uri, seekPosition);
            updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBind(streamPlayIntent);
            return;
        }
        // In any other play mode the file is queued for download instead of played, but only when
        // canDownload allows it and external storage is available. The current position is saved
        // first so playback can resume from it once the file arrives.
        if (canDownload(audioitem.uri))
        {
            String s = audioitem.uri;
            if (s != null && s.length() > 0)
            {
                if (StorageUtils.isExternalStorageAvailable())
                {
                    cacheService.setProgress(audioitem.uri, getSeekPosition());
                    if (!cacheService.download(s, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows pause when the flag is true (playing) and play otherwise, using GONE (8) and VISIBLE
     * (0). The container's click handler is switched to match, so tapping anywhere on the controls
     * toggles playback.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        byte byte0;
        if (buttonsView != null)
        {
            View view = buttonsView;
            android.view.View.OnClickListener onclicklistener;
            if (flag)
                onclicklistener = pauseClickListener;
            else
                onclicklistener = playClickListener;
            view.setOnClickListener(onclicklistener);
        }
        if (playButton != null)
        {
            ImageButton imagebutton2 = playButton;
            byte byte1;
            if (flag)
                byte1 = 8;
            else
                byte1 = 0;
            imagebutton2.setVisibility(byte1);
        }
        if (pauseButton != null)
        {
            ImageButton imagebutton = pauseButton;
            if (flag)
                byte0 = 0;
            else
                byte0 = 8;
            imagebutton.setVisibility(byte0);
        }
    }

    /**
     * A download is refused while the file is queued, downloading, downloaded or playing, and
     * whenever the cache service is unbound.
     */
    private boolean canDownload(String s)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cachestate = cacheService.getStatus(s);
        return cachestate != CacheItem.CacheState.QUEUED && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the playlist item at index i and brings status, position, duration and menus up to
     * date. Nothing changes, not even trackIndex, when the playlist or the item is missing.
     */
    private void loadTrack(int i)
    {
        if (playlist != null)
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                trackIndex = i;
                String s = audioitem.title;
                String s1 = audioitem.description;
                String s2;
                TextView textview;
                TextView textview1;
                TextView textview2;
                TextView textview3;
                Date date;
                Date date1;
                // A parseable date is shown relative to now with one-minute resolution (60000 ms).
                // An unparseable one is shown as the raw string, and a missing one hides the date
                // line.
                if (audioitem.date != null && audioitem.date.length() > 0)
                {
                    date = DateParser.parse(audioitem.date);
                    date1 = new Date();
                    if (date != null)
                        s2 = DateUtils.getRelativeTimeSpanString(date.getTime(), date1.getTime(), 60000L, 0x50000).toString();
                    else
                        s2 = audioitem.date;
                } else
                {
                    s2 = "";
                }
                textview = (TextView)findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(s);
                textview1 = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position label is 1-based. For example, trackIndex 2 in a 5-item
                    // playlist gives the values 3 and 5 for the "x of y" string.
                    String s3 = getString(R.string.x_of_y, new Object[] {
                        Integer.valueOf(1 + trackIndex), Integer.valueOf(playlist.size())
                    });
                    if (textview1 != null)
                    {
                        textview1.setText(s3);
                        textview1.setVisibility(0);
                    }
                } else
                if (textview1 != null)
                    textview1.setVisibility(8);
                textview2 = (TextView)findViewById(R.id.date_text);
                if (s2 != null && s2.length() > 0)
                {
                    if (textview2 != null)
                    {
                        textview2.setText(s2);
                        textview2.setVisibility(0);
                    }
                } else
                if (textview2 != null)
                    textview2.setVisibility(8);
                textview3 = (TextView)findViewById(R.id.description_text);
                if (textview3 != null)
                {
                    TextView textview4 = textview3;
                    String s7;
                    if (s1 == null)
                        s7 = getString(R.string.no_description);
                    else
                        s7 = s1;
                    textview4.setText(s7);
                }
                TextView textview5 = (TextView)findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView textview6 = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0)
                {
                    if (textview5 != null)
                        textview5.setVisibility(0);
                    if (view != null)
                        view.setVisibility(0);
                    if (textview6 != null)
                    {
                        textview6.setText("");
                        textview6.setVisibility(0);
                    }
                } else
                {
                    if (textview5 != null)
                        textview5.setVisibility(8);
                    if (view != null)
                        view.setVisibility(8);
                    if (textview6 != null)
                        textview6.setVisibility(8);
                }
                updateStatus(audioitem.uri);
                // A running download keeps its progress bar. In every other state a bar left over
                // from a previous track is hidden.
                if (getCacheState(audioitem.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                restoreProgress(audioitem.uri);
                // Item durations are in seconds while the seek bar works in milliseconds. A
                // 90-second episode therefore gets a maximum of 90000. Items without a duration
                // keep the previous maximum.
                if (audioitem.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioitem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(1000 * audioitem.duration);
                }
                updateGotoTrackItem();
                updateMenuItems();
                updateFromAudioState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * True when the audio service is bound and holds the same playlist as the page, whatever track
     * it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String s)
    {
        if (cacheService == null)
            return false;
        return cacheService.getStatus(s) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the page's track. It does not check the audio
     * service.
     */
    private boolean isCurrentTrackIndex()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String s)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cachestate = cacheService.getStatus(s);
        return cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only when the service is bound, holds this playlist and has this page's trackIndex as
     * its current track.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * The empty and null checks stop a missing URI from matching the empty string that
     * getCurrentFileUri returns when there is no track.
     */
    private boolean isCurrentFile(String s)
    {
        return s != null && s.length() > 0 && s.equals(getCurrentFileUri());
    }

    private CacheItem.CacheState getCacheState(String s)
    {
        if (cacheService != null)
            return cacheService.getStatus(s);
        else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so callers can call equals on
     * it.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if (audioitem != null)
                return audioitem.uri;
        }
        return "";
    }

    /**
     * Position in ms shown on the seek bar. It is 0 when the bar is absent.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(8);
    }

    /**
     * Pauses only when the service is on this exact track, so a pause on a page for another track
     * leaves other playback running. The PAUSED status is stored in the cache before the pause
     * command is sent.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null)
            return;
        boolean serviceOnThisTrack = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            int serviceTrackIndex = audioService.currentTrackIndex;
            int pageTrackIndex = trackIndex;
            serviceOnThisTrack = false;
            if (serviceTrackIndex == pageTrackIndex)
                serviceOnThisTrack = true;
        }
        if (serviceOnThisTrack)
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows the cache service's state for the file. Without a cache service the status line is
     * left alone.
     */
    private void updateStatus(String s)
    {
        if (cacheService != null)
            updateStatusState(cacheService.getStatus(s));
    }

    /**
     * Moves the seek bar and time text to the position saved in the cache. A saved value of 0 or
     * less leaves them as they are.
     */
    private void restoreProgress(String s)
    {
        if (cacheService != null)
        {
            int i = cacheService.getProgress(s);
            if (i > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.formatMillis(i));
            }
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(s);
    }

    private void setStatusMessage(String s)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(s);
    }

    private void setTotalTimeText(String s)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(s);
    }

    /**
     * Stops the blinker and forces the time text visible, so it does not stay stuck in an
     * invisible phase. It needs the time text view to be found already.
     */
    private void startBlink()
    {
        if (blinker != null && timeCurrentText != null)
        {
            blinker.stop();
            timeCurrentText.setVisibility(0);
        }
    }

    /**
     * Starts the blinker that toggles the time text. This is the paused look.
     */
    private void stopBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Same mapping as onPlaybackStateChanged, but it reads the state from the bound service
     * instead of a broadcast. loadTrack uses it so a freshly shown track picks up the current
     * state.
     */
    private void updateFromAudioState()
    {
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackstate = audioService.getState();
            CacheItem.CacheState cachestate;
            if (playbackstate == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                cachestate = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            } else
            if (playbackstate == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                cachestate = CacheItem.CacheState.PAUSED;
            } else
            if (playbackstate == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                cachestate = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            } else
            if (playbackstate == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isRemote() && (cacheService == null || !cacheService.isAvailable(audioitem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                    return;
                }
                return;
            } else
            {
                return;
            }
            updateStatusState(cachestate);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The "go to current track" item is shown when all of these hold: the service is bound, the
     * page has a track, the service plays this playlist, and its current index is a different
     * track. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = false;
            if (audioService != null)
            {
                int i = trackIndex;
                boolean otherTrackCurrent = false;
                if (i != -1)
                {
                    boolean playlistActive = isPlaylistActive();
                    otherTrackCurrent = false;
                    if (playlistActive)
                    {
                        boolean onCurrentTrack = isCurrentTrackIndex();
                        otherTrackCurrent = false;
                        if (!onCurrentTrack)
                            otherTrackCurrent = true;
                    }
                }
                shouldShow = otherTrackCurrent;
            }
            if (wasVisible != shouldShow)
            {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items. It invalidates the
     * options menu only if one of them changed. Without a cache service or playlist, all three are
     * hidden.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if (cacheService != null && playlist != null)
        {
            String s = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean downloadable;
            // Only remote files that are not yet cached are candidates for the download and cancel
            // items.
            if (audioitem != null && audioitem.isRemote() && !cacheService.isAvailable(s))
                downloadable = true;
            else
                downloadable = false;
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                // Download needs an uncached remote file whose cache state permits a new download.
                // Cancel needs the same file to be actively downloading.
                boolean show = downloadable && canDownload(s);
                if (visible != show)
                {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible1 = cancelDownloadItem.isVisible();
                boolean show1 = downloadable && isDownloading(s);
                if (visible1 != show1)
                {
                    cancelDownloadItem.setVisible(show1);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible2 = deleteItem.isVisible();
                // Delete is offered for downloadable items that are already in the cache.
                boolean show2 = audioitem != null && audioitem.isDownloadable() && cacheService.isAvailable(getCurrentFileUri());
                if (visible2 != show2)
                {
                    deleteItem.setVisible(show2);
                    changed = true;
                }
            }
        } else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Brings the seek bar in line with the service or the cache and installs its drag listener.
     * When the service is prepared on this track, the bar uses the service's duration and position
     * and starts the once-a-second updater if playing. Otherwise it shows the position saved in
     * the cache, or 0. It does nothing without a seek bar or a bound service.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            int i;
            // i is 1 when the service's playlist and current track are this page's, and 0
            // otherwise. It gates both the live values and the playing look of the buttons.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                i = 1;
            else
                i = 0;
            // The service's duration is in milliseconds, and it replaces any maximum taken from
            // the item's duration in seconds.
            if (audioService.isPrepared() && i != 0)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String s;
                if (duration > 0)
                    s = TimeFormatter.formatMillis(duration);
                else
                    s = "0:00";
                setTotalTimeText(s);
                if (audioService.isPlaying())
                {
                    SeekBar seekbar3 = seekBar;
                    Runnable runnable = progressUpdater;
                    seekbar3.postDelayed(runnable, 1000L);
                }
            } else
            {
                AudioItem audioitem;
                if (playlist != null)
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if (cacheService != null && audioitem != null)
                {
                    int savedPosition = cacheService.getProgress(audioitem.uri);
                    String s1;
                    if (savedPosition > 0)
                    {
                        seekBar.setProgress(savedPosition);
                        s1 = TimeFormatter.formatMillis(savedPosition);
                    } else
                    {
                        seekBar.setProgress(0);
                        s1 = "0:00";
                    }
                    setCurrentTimeText(s1);
                } else
                {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Only drags by the user are acted on, so setProgress calls from the code do
                    // not trigger a seek. The service seeks only when it is on this track. The new
                    // position is saved in the cache either way, so starting playback later begins
                    // there.
                    if (fromUser && audioService != null)
                    {
                        boolean serviceOnThisTrack = false;
                        if (playlist != null)
                        {
                            Playlist pagePlaylist = playlist;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean sameTrack = false;
                            if (pagePlaylist.isSamePlaylist(servicePlaylist))
                            {
                                int serviceTrackIndex = audioService.currentTrackIndex;
                                int pageTrackIndex = trackIndex;
                                sameTrack = false;
                                if (serviceTrackIndex == pageTrackIndex)
                                    sameTrack = true;
                            }
                            serviceOnThisTrack = sameTrack;
                        }
                        if (serviceOnThisTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }

            });
            boolean flag;
            // The pause button is shown only when the service is playing this page's track.
            // Playback of another track leaves the play button here.
            if (audioService.isPlaying() && i != 0)
                flag = true;
            else
                flag = false;
            updatePlayPauseButtons(flag);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check is made against the "material" navigation setting.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids added in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
     * delete. Ids 14 and 15 leave the switch and reach startPlayback at the end. The other cases
     * return from inside the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        PlayMode playmode;
        switch (menuitem.getItemId())
        {
        default:
            return super.onContextItemSelected(menuitem);

        // Stream forces STREAM mode whatever the preference says.
        case 14:
            playmode = PlayMode.STREAM;
            break;

        // Play uses the preferred mode that onStart read.
        case 15:
            playmode = playMode;
            break;

        case 19:
            // Delete goes through the bound cache service if there is one. Otherwise it starts the
            // service with a DELETE intent for the current URI.
            if (cacheService != null)
            {
                cacheService.deleteCache(getCurrentFileUri());
            } else
            {
                Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
                deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;

        case 11:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    // The pending intent will replay this playlist at this track once the download
                    // finishes. Each request gets a fresh id from IdGenerator, so separate
                    // requests keep separate pending intents.
                    int i = IdGenerator.nextId();
                    PendingIntent pendingintent = net.rendavo.dourous.salehalmaghamsi.Podcast31251.createPlayPendingIntent(this, playlist, trackIndex, audioitem.title, i);
                    if (cacheService != null)
                    {
                        cacheService.startDownload(getCurrentFileUri(), false, true, pendingintent);
                        getActivityTitleForAnalytics();
                        return true;
                    } else
                    {
                        Intent downloadAndPlayIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
                        downloadAndPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                        downloadAndPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                        downloadAndPlayIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingintent);
                        startService(downloadAndPlayIntent);
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            return true;

        case 16:
            if (isPlayingThisTrack())
                pausePlayback();
            return true;

        case 12:
            if (cacheService != null)
            {
                cacheService.download(getCurrentFileUri(), false);
            } else
            {
                Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
                downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case 13:
            if (cacheService != null)
                cacheService.cancelDownload(getCurrentFileUri());
            return true;

        case 17:
            if (isPlaylistActive())
            {
                Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioService.class);
                startService(stopIntent);
            }
            return true;

        // Rewind seeks the service to 0 and clears the saved progress of the playlist's current
        // item. The page's bar is reset only when that current item is the page's own track.
        case 18:
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if (audioitem1 != null)
                        cacheService.setProgress(audioitem1.uri, 0);
                }
                if (getSeekBar() != null && isPlayingThisTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        }
        startPlayback(playmode);
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the control views and wires up the buttons. The track is not shown yet, because the
     * playlist is normally loaded in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31251_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.episode_controls);
            // Passing -1 (View.NO_ID) keeps the id defined in the inflated layout instead of
            // replacing it with the stub's.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long presses on the play, pause and container views open the episode context menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (podcastId == -1)
            podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31251");
        if (bundle != null)
        {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31251_PlaylistManager.getLoadedPlaylist();
                loadTrack(i);
            }
        }
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearlayout);
        // Stream type 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on
        // this screen.
        setVolumeControlStream(3);
        applyToolbarColor(-1);
    }

    /**
     * Builds a context menu that depends on the cache and playback state. It needs both the cache
     * service and a playlist; without them only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if (contextmenu == null)
            return;
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            // For an uncached remote file the menu offers download actions, and stream when the
            // cache state is not already streaming, downloading, downloaded, playing or paused. It
            // also offers pause and stop when the service is on this track.
            if (audioitem != null && audioitem.isRemote() && !cacheService.isAvailable(getCurrentFileUri()))
            {
                if (downloadsEnabled && canDownload(getCurrentFileUri()))
                {
                    addMenuItemIfMissing(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextmenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItemIfMissing(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                String s = getCurrentFileUri();
                CacheItem.CacheState cachestate;
                boolean flag;
                if (cacheService != null && (cachestate = cacheService.getStatus(s)) != CacheItem.CacheState.STREAMING && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING && cachestate != CacheItem.CacheState.PAUSED)
                    flag = true;
                else
                    flag = false;
                if (flag)
                    addMenuItemIfMissing(contextmenu, 14, R.string.audio_context_menu_stream);
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
            } else
            if (audioService == null)
            {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
            } else
            {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItemIfMissing(contextmenu, 15, R.string.audio_context_menu_play);
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(contextmenu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(contextmenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind appears only once the bar has moved past 0. Delete appears only for files
            // already in the cache.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(contextmenu, 18, R.string.audio_context_menu_rewind);
            if (cacheService.isAvailable(getCurrentFileUri()))
                addMenuItemIfMissing(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * updateGotoTrackItem toggle later. Share is removed entirely unless shareEnabled, and
     * otherwise forced into the action bar (2, SHOW_AS_ACTION_ALWAYS) with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        android.view.MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearlayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * A new launch intent can switch playlist and track while the activity is reused. An intent
     * without TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast31251_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1)
                loadTrack(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch (menuitem.getItemId())
        {
        default:
            return super.onOptionsItemSelected(menuitem);

        case R.id.cancel_download:
            if (cacheService != null)
                cacheService.cancelDownload(getCurrentFileUri());
            return true;

        // Same delete and download paths as the context menu: the bound service if there is one,
        // otherwise a start intent to the cache service.
        case R.id.delete:
            if (cacheService != null)
            {
                cacheService.deleteCache(getCurrentFileUri());
            } else
            {
                Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
                deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;

        case R.id.download:
            if (cacheService != null)
            {
                cacheService.download(getCurrentFileUri(), false);
            } else
            {
                Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
                downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        // Jumps to the playlist's current track. A toast is shown when the playlist has no current
        // index or no playlist is loaded.
        case R.id.goto_current_track:
            if (playlist != null)
            {
                int i = playlist.getCurrentIndex();
                if (i == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                } else
                {
                    loadTrack(i);
                    return true;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }

        case R.id.preferences:
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            return true;

        case R.id.rewind:
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if (audioitem1 != null)
                        cacheService.setProgress(audioitem1.uri, 0);
                }
                if (getSeekBar() != null && isPlayingThisTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // Builds "title (artist, album, date) uri" from the fields that are present, and leaves
        // out the parentheses when none are. For example, artist "A" with no album and no date
        // gives "T (A) uri". With no playlist, the activity title is shared instead.
        case R.id.share:
            String s1 = "";
            String s2 = getTitle().toString();
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    String s3 = audioitem.title;
                    String s4 = audioitem.artist;
                    String s5 = audioitem.album;
                    String s6 = audioitem.date;
                    int hasArtist = 0;
                    if (s4 != null && s4.length() > 0)
                        hasArtist = 1;
                    int hasAlbum = 0;
                    if (s5 != null && s5.length() > 0)
                        hasAlbum = 1;
                    int hasDate = 0;
                    if (s6 != null && s6.length() > 0)
                        hasDate = 1;
                    if (hasArtist != 0 || hasAlbum != 0 || hasDate != 0)
                    {
                        s3 = (new StringBuilder(String.valueOf(s3))).append(" (").toString();
                        if (hasArtist != 0)
                        {
                            s3 = (new StringBuilder(String.valueOf(s3))).append(s4).toString();
                            if (hasAlbum != 0)
                                s3 = (new StringBuilder(String.valueOf(s3))).append(", ").append(s5).toString();
                            if (hasDate != 0)
                            {
                                Date date1 = DateParser.parse(s6);
                                if (date1 != null)
                                    s3 = (new StringBuilder(String.valueOf(s3))).append(", ").append(DateUtils.formatDateTime(this, date1.getTime(), 0x80010)).toString();
                            }
                        } else
                        if (hasAlbum != 0)
                        {
                            s3 = (new StringBuilder(String.valueOf(s3))).append(s5).toString();
                            if (hasDate != 0)
                            {
                                Date date = DateParser.parse(s6);
                                if (date != null)
                                    s3 = (new StringBuilder(String.valueOf(s3))).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 0x80010)).toString();
                            }
                        } else
                        if (hasDate != 0)
                        {
                            Date date2 = DateParser.parse(s6);
                            if (date2 != null)
                                s3 = (new StringBuilder(String.valueOf(s3))).append(DateUtils.formatDateTime(this, date2.getTime(), 0x80010)).toString();
                        }
                        s3 = (new StringBuilder(String.valueOf(s3))).append(")").toString();
                    }
                    String s7 = (new StringBuilder(String.valueOf(s3))).append(" ").toString();
                    s1 = (new StringBuilder(String.valueOf(s7))).append(audioitem.uri).toString();
                }
                s2 = s1;
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                s2
            }));
            startActivity(shareIntent);
            return true;

        case R.id.stop:
            if (isPlaylistActive())
            {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioService.class);
                startService(intent);
            }
            return true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Sets the menu items from scratch each time the menu is prepared. Go-to-current-track needs
     * the service on this playlist at a different, valid index. Download items also need
     * downloadsEnabled, and cancel covers queued as well as downloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
            if (playlist != null && audioService != null)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(flag && i != -1 && i != trackIndex);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String s = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean downloadable;
            if (audioitem != null && audioitem.isRemote() && !cacheService.isAvailable(s))
                downloadable = true;
            else
                downloadable = false;
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(s));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(s));
            if (deleteItem != null)
                deleteItem.setVisible(audioitem != null && audioitem.isDownloadable() && cacheService.isAvailable(getCurrentFileUri()));
        } else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves only the track index. The playlist is recovered in onStart from the playlist manager.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Shows the track, reads the play-mode preference, then binds the audio service and starts and
     * binds the cache service if not already requested. The three receivers are registered last,
     * and updateSeekBar runs at the end with whatever service is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist comes from the playlist manager when the page has none. A restored
        // trackIndex wins over the launch intent's TRACK_INDEX.
        if (playlist == null)
            playlist = Podcast31251_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            } else
            {
                Intent launchIntent = getIntent();
                if (launchIntent != null)
                {
                    int requestedIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1)
                        loadTrack(requestedIndex);
                }
            }
        playMode = net.rendavo.dourous.salehalmaghamsi.PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; flag 1 creates it for the binding.
        // The START action tells it the player type. A play command through startAndBind later
        // starts it for real.
        if (!audioServiceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, 1);
        }
        // The cache service is started and then bound, with flags 65, which include
        // BIND_AUTO_CREATE. If it is already bound from an earlier start, only the cache selection
        // and merge are requested again.
        if (!cacheServiceBound && !cacheServiceStarting)
        {
            cacheServiceStarting = true;
            Intent cacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), net.rendavo.dourous.salehalmaghamsi.AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, 65);
        } else
        if (cacheServiceBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Podcast31251_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop sets the
        // fields back to null, so a start and stop pair registers and unregisters each receiver
        // exactly once.
        if (audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            intentfilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            intentfilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            intentfilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            intentfilter1.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentfilter1.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentfilter1.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, intentfilter1);
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            intentfilter2.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter2.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter2.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            intentfilter2.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            intentfilter2.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentfilter2);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: asks the cache to save, unbinds both services and resets their flags so the
     * next onStart binds again, then unregisters the receivers. The cached status and seek bar
     * views are dropped and looked up again on demand.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        if (audioServiceConnected)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * An primary color of -1 means no toolbar color is available, so the backgrounds keep their
     * colors. The contrast color is applied either way, and applyToolbarColor takes -1 to mean
     * "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
            LinearLayout linearlayout1 = (LinearLayout)findViewById(R.id.episode_header);
            if (linearlayout1 != null)
                linearlayout1.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(contrastColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

}
