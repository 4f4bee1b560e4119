/*
 * Shows one podcast episode from the current playlist and drives its playback, streaming and
 * offline download through an audio service and an audio cache service. onStart binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers, so service references are only usable between those two
 * calls. The playlist and trackIndex fields choose the episode on screen. loadTrack fills the
 * views for it, while the service connections and receivers keep the seek bar, play/pause buttons,
 * status text and menu items in step with service state.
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

/**
 * Detail screen for a single Podcast31225 episode with playback and download controls.
 */
public class Podcast31225_Episode extends AndromoActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after the activity is recreated.
     */
    private static final String TRACK_BUNDLE_NAME = "Track";

    /**
     * Gates the download entries of the context menu. While it is false, onPrepareOptionsMenu also
     * hides the download, cancel-download and delete items, whatever the cache state.
     */
    private static boolean downloadsEnabled;

    /**
     * audioService is set in onServiceConnected and cleared on disconnect or in onStop.
     * bindRequested stops onStart from issuing a second bindService while the first bind is still
     * pending. onStop resets both flags together, so the next onStart binds again.
     */
    private AudioService audioService;
    private boolean audioServiceBound, bindRequested;

    /**
     * Same pattern for the cache service: audioCacheBindRequested blocks repeat binds until the
     * connection arrives, and onStop clears both flags and the reference after saving.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound, audioCacheBindRequested;

    /**
     * Fetched once in onCreate; onStart registers the receivers with it and onStop unregisters
     * them, so they only receive while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shown on this screen. It normally comes from Podcast31225_PlaylistManager, but
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so current index and state are shared.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none is loaded. The saved-state
     * restore in onCreate and loadTrack set it, and loadTrack only does so when the playlist
     * actually has an item at the index.
     */
    private int trackIndex = -1;

    /**
     * Read only by onCreateOptionsMenu, which removes the share item while this is false.
     */
    private boolean shareEnabled = false;

    private TextView currentTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;

    private View buttonsView;

    /**
     * Resource id for this podcast section. It is looked up once by class name in onCreate and
     * later passed to ResourceLookup.getName in loadTrack.
     */
    int sectionId = -1;

    /**
     * These small overrides configure the base activity for this screen: a detail screen with a
     * toolbar, no custom window colour, a fixed analytics type and title, parent class names from
     * a string array, and the audio_episode_main layout.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31225_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * only delegates to it.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    ///region Android Lifecycle Handlers

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stored once here because onStart and onStop both need the same manager to register and
        // later unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
            
        setToolbarTitle(R.string.Podcast31225_activity_title);

        // The stub is replaced by the episode controls layout. An inflated id of -1 lets the
        // inflated root keep the id from its own layout instead of being given a new one. If
        // inflation yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub!=null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1);
            View inflatedView = musicControlsStub.inflate();
            if(inflatedView==null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the buttons container get click listeners and are
        // registered for the context menu, so a long press on any of them opens the menu built in
        // onCreateContextMenu. setPlayingControls later swaps the container's listener.
        if(playButton==null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton==null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView==null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView!=null)
        {
            registerForContextMenu(buttonsView);
        }

        // sectionId starts at -1, so this lookup runs on the first onCreate and is skipped when
        // the field is already set.
        if(sectionId==-1)
        {
            sectionId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31225");
        }

        // After a configuration change or process restart the saved index comes back. The track is
        // loaded here only if a playlist is already present; otherwise onStart loads the saved
        // index once it has fetched the playlist.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(TRACK_BUNDLE_NAME);
            if(playlist!=null && trackIndex!=-1)
            {
                loadTrack(trackIndex);
            }
        }

        // Falls back to the TRACK_INDEX extra of the launching intent when a playlist exists but
        // no track was chosen. loadTrack then changes nothing unless the playlist has an item at
        // that index.
        if(playlist!=null && trackIndex==-1)
        {
            // playlist should be set, but the UI isn't, pull data from intent
            Intent intent = getIntent();
            if(intent !=null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31225_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Ads are loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //  set UI to control music volume
        setVolumeControlStream(3);

        // Passing -1 makes applyAccentColor take the accent from the toolbar theme attribute;
        // onToolbarSwatchReady may replace it later with a swatch colour.
        applyAccentColor(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart is where the playlist is normally obtained. A trackIndex already set (saved
        // state or an earlier load) wins over the intent extra, and an extra of -1 loads nothing.
        if(playlist==null)
        {
            playlist = Podcast31225_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist!=null)
        {
            int index = -1;
            if(this.trackIndex!=-1)
            {
                loadTrack(this.trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent !=null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index!=-1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        // The default play mode is read from preferences on every start, so playTrack uses
        // whatever mode is stored when the user returns to this screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if(!audioServiceBound)
        {
            // BIND_AUTO_CREATE creates the service if needed. The connection callback then decides
            // whether to hand the service this playlist or adopt the one it already holds.
            if(!bindRequested)
            {
                bindRequested = true;
                // PLAYER_TYPE 2 is the value that the receivers, createPlayIntent and playerType
                // use to recognise this player.
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound, so as a started service it can keep running
        // after onStop unbinds. When it is already bound, the else branch repeats the two cache
        // calls the connection callback makes on first connect: select the shared cache and merge
        // this podcast's cache file into it.
        if(!audioCacheBound)
        {
            if(!audioCacheBindRequested)
            {
                audioCacheBindRequested = true;
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else
        {
            if(audioCacheService!=null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31225_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so repeated start/stop cycles never register one receiver
        // twice.
        if(audioServiceReceiver ==null)
        {
            IntentFilter receiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver !=null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if(fileDownloaderReceiver ==null)
        {
            IntentFilter receiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver !=null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
            }
        }

        if(audioCacheServiceReceiver ==null)
        {
            IntentFilter receiverFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver !=null)
            {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, receiverFilter);
            }
        }

        // Runs even before the audio service is bound. In that case setupSeekBar only refreshes
        // the seekBar reference, and the connection callback calls it again once the service is
        // available.
        setupSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving comes first, while audioCacheService still holds the bound instance; the
        // reference is nulled a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);

        // audioService is nulled by hand because onServiceDisconnected is not called for an
        // explicit unbindService. Resetting bindRequested lets the next onStart bind again.
        if(audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = bindRequested = false;
            audioService = null;
        }

        if(audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver !=null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver !=null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver !=null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached view references are dropped so the next use looks them up again with
        // findViewById; setupSeekBar and setStatusMessage both do that lookup.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // trackIndex may be -1 here, which onCreate then restores as no track loaded.
        outState.putInt(TRACK_BUNDLE_NAME, trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The running activity is reused for a new episode. setIntent makes later getIntent calls
        // in onStart see the new extras. The manager's playlist replaces the field only when it is
        // non-null, and an index of -1 keeps the current episode.
        if(intent !=null)
        {
            setIntent(intent);
            int index;
            Playlist playlist = Podcast31225_PlaylistManager.getCurrentPlaylist();
            if(playlist!=null)
            {
                this.playlist = playlist;
            }
            index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index!=-1)
            {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int menuBarColor)
    {
        // -1 means no swatch colour. Then the two backgrounds keep their layout colours, but the
        // accent is still applied from menuBarColor below.
        if(actionBarColor != -1)
        {
            // The swatch colour is remembered and also painted behind the music controls and the
            // episode header, when those views exist.
            toolbarColor = actionBarColor;
            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Set text colors to complement toolbarColor
        applyAccentColor(menuBarColor);
    }

    ///endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs after bindService connects. The binder carries a reference to the service; if it
        // yields null, the method returns before audioServiceBound is set. Otherwise the seek bar
        // is set up against the live service, and the playlist on screen is compared with the
        // service's playlist to decide whether to start it or to adopt the service's playlist.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if(audioService==null)
            {
                return;
            }

            audioServiceBound = true;
        	setupSeekBar();

            // Worked cases: if the service has no playlist or an empty one, it gets ours. If it
            // holds the same playlist, we adopt its instance and leave it alone. If it holds a
            // different playlist that is preparing, playing or paused, it keeps that. A different
            // playlist in any other state, such as stopped, falls through with shouldStart true
            // and is replaced by ours.
            if(playlist!=null)
            {
                // activity should be loaded with the current track
                // figure out if we should start playing it
                boolean shouldStart = true;
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList==null || serviceList.size()==0)
                {
                    shouldStart = true;
                }
                else if(playlist.isSamePlaylist(serviceList))
                {
                    // use the service's copy of the playlist
                    playlist = serviceList;
                    shouldStart = false;
                }
                else if(serviceList.state == AudioService.PlaybackState.Preparing ||
                        serviceList.state == AudioService.PlaybackState.Playing ||
                        serviceList.state == AudioService.PlaybackState.Paused)
                {
                    // service is already playing something else
                    shouldStart = false;
                }

                if(shouldStart)
                {
                    // setPlaylist together with playerType 2 mirrors playTrack and marks the
                    // playlist as belonging to this player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu item visibility depends on the service's playlist, so the options menu is
                // rebuilt once the service is known.
                supportInvalidateOptionsMenu();

                // the music is paused, receivers won't get called so update the status here
                if(audioService!=null && playlist.getCurrentIndex()==trackIndex && audioService.state== AudioService.PlaybackState.Paused)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if(currentTrack!=null && currentTrack.isSameAs(audioService.getCurrentItem()))
                    {
                        // matching track
                        startBlink();
                    }
                }
            }
            else
            {
                // activity wasn't able to load a playlist - check the service to see if it is
                // already playing one
                Playlist serviceList = audioService.getPlaylist();
                // The service's playlist is adopted only if it is of player type 2 and was started
                // from this activity class. The class is matched by full class name or by
                // containing classNameFragment.
                if(serviceList!=null && serviceList.size()>0 && audioService.getPlayerType()==2)
                {
                    if(getClass().getName().equals(serviceList.activityClassName) ||
                            getClass().getName().contains(serviceList.classNameFragment))
                    {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this only when the connection is lost unexpectedly; dropping the reference
        // makes the rest of the code treat the service as unbound until onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file and merges this podcast's cache into it, then shows the
        // cache status of the episode on screen. Saved progress goes onto the seek bar only when
        // the audio service is not on this exact track. If it is, the live position from the
        // service drives the bar instead.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            if(audioCacheService!=null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31225_cache.dat");

                if(playlist!=null)
                {
                    // getItem is called even when trackIndex is -1. Status and progress only
                    // change when it returns an item, while updateMenuItems runs whenever a
                    // playlist exists.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        updateStatus(audioItem.uri);

                        boolean playingOurTrack = false;
                        if(audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if(audioService.currentTrackIndex==trackIndex)
                            {
                                playingOurTrack = true;
                            }
                        }
                        if(!playingOurTrack)
                        {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The runnable toggles the current-time label on each timer tick. blinkVisible holds the
     * visibility to apply next and flips after each tick, so the label alternates shown and
     * hidden. Without the label view nothing changes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeText!=null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     * It delays the status reset after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * toolbarColor keeps the last swatch colour from onToolbarSwatchReady. accentColor is the tint
     * for the control icons and the time, status, track and date text. It starts at this literal
     * default until a theme or swatch colour replaces it.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;

    /**
     * A -1 argument resolves the colour from the toolbar_theme attribute; if that attribute
     * resolves to 0, the previous accentColor stays. Any other argument is stored as given. The
     * stored colour is then applied on every call: SRC_IN tints the play and pause icons while
     * keeping their shapes, and the five text views get it as text colour. Views missing from the
     * layout are skipped.
     */
    private void applyAccentColor(int accentColor)
    {
        if(accentColor == -1)
        {
            int accentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(accentTheme != 0)
            {
                accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, accentTheme));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // apply accentColor
        ImageView imageView;
        imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView!=null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView!=null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView!=null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.status_text);
        if(textView!=null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView!=null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.track_text);
        if(textView!=null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.date_text);
        if(textView!=null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    ///region Private Methods

    private void startAudioService(Intent intent)
    {
        startService(intent);
        if(!audioServiceBound)
        {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Polls the service position about once a second while the service plays this playlist's track
     * on screen. It reposts itself on the seek bar only while isPlaying is true, so pausing ends
     * the loop after one last update. A position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(seekBar!=null && audioService!=null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playingPlaylist = false;
                boolean playingCurrentTrack = false;
                if(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    playingPlaylist = true;
                }
                if(playingPlaylist && audioService.currentTrackIndex==trackIndex)
                {
                    playingCurrentTrack = true;
                }
                if(playingCurrentTrack)
                {
                    int pos = audioService.getPosition();
                    if(pos>0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up on every call because onStop clears the field. Nothing is set while
     * audioService is null, including the change listener. With the service prepared on this exact
     * track, max and position come from the service in milliseconds. Otherwise the position saved
     * for the episode's URI is used: a saved 75000 sets the bar to 75000 and shows
     * formatMillis(75000), and no saved value sets 0.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar!=null && audioService!=null)
        {
            boolean playingPlaylist = false;
            boolean playingCurrentTrack = false;
            if(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                playingPlaylist = true;
            }
            if(playingPlaylist && audioService.currentTrackIndex==trackIndex)
            {
                playingCurrentTrack = true;
            }

            if(audioService.isPrepared() && playingCurrentTrack)
            {
                // playing current file
                int maxMs = audioService.getDuration();
                seekBar.setMax(maxMs);
                int pos = audioService.getPosition();
                if(pos>0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if(totalTime>0)
                {
                    setTotalTime(TimeFormatter.formatMillis(totalTime));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // not playing a file but perhaps we have info for another file in the cache
                AudioItem audioItem = null;
                if(playlist!=null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioCacheService!=null && audioItem!=null)
                {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // handle seek bar change
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags act. A drag seeks the service only when it is on this track. The
                // time label always follows the drag, and when the cache service is bound the
                // position is stored under the episode URI, so a later play starts there through
                // getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService!=null)
                    {
                        boolean playingPlaylist = false;
                        boolean playingCurrentTrack = false;
                        if(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            playingPlaylist = true;
                        }
                        if(playingPlaylist && audioService.currentTrackIndex==trackIndex)
                        {
                            playingCurrentTrack = true;
                        }
                        if(playingCurrentTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if(audioCacheService!=null)
                        {
                            String uri = getCurrentFileUri();
                            audioCacheService.setProgress(uri, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause shows only while the service is playing this episode; a paused or different
            // track shows play.
            setPlayingControls(audioService.isPlaying() && playingCurrentTrack);
        }
    }

    /**
     * STREAM until onStart reads the preferred mode. The play button and the Play context entry
     * use this value, while the Stream entry always passes STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Builds the PLAY command for the audio service. It carries the on-screen trackIndex, player
     * type 2 and a start position in milliseconds, which callers take from the seek bar.
     */
    private Intent createPlayIntent(int seekPosition)
    {
        Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
        return intent;
    }

    /**
     * Needs a valid trackIndex. The service gets our playlist, player type 2 and the active flag
     * before anything else, even on paths that send no play command. Local files play at once. A
     * remote, downloadable, non-live item plays from the cache when available, streams when the
     * mode is STREAM, and otherwise downloads with autoplay if canStartDownload allows. Every path
     * stores the seek position first, so playback or the finished download resumes there.
     */
    private void playTrack(PlayMode playerMode)
    {
        if(playlist!=null && playlist.isValidIndex(trackIndex))
        {
            if(audioService!=null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem!=null)
            {
                if(!audioItem.isLocalFile())
                {
                    if(!audioItem.isLiveStream() && audioItem.isDownloadable())
                    {
                        if(audioCacheService!=null)
                        {
                            if(audioCacheService.isAvailable(audioItem.uri))
                            {
                                // file is already in the cache, play it from there
                                int position = getSeekPosition();
                                Intent intent = createPlayIntent(position);
                                audioCacheService.setProgress(audioItem.uri, position);
                                // The label reflects how the service is already handling this
                                // file: STREAMING if its current item is this file and it is
                                // streaming, else PLAYING. The stream branch below uses the
                                // reverse test with isLocalPlayback.
                                updateStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            if(playerMode == PlayMode.STREAM)
                            {
                                int position = getSeekPosition();
                                Intent intent = createPlayIntent(position);
                                audioCacheService.setProgress(audioItem.uri, position);
                                updateStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            if(canStartDownload(audioItem.uri))
                            {
                                // download the file before playing it
                                String uri = audioItem.uri;
                                // An empty URI starts nothing. If external storage is missing, a
                                // toast says so. If download returns false, a different toast
                                // reports that the download could not start.
                                if(uri!=null && uri.length()>0)
                                {
                                    if(StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if(!audioCacheService.download(uri, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // local files are played directly
                    int position = getSeekPosition();
                    Intent intent = createPlayIntent(position);
                    if(audioCacheService!=null)
                    {
                        audioCacheService.setProgress(audioItem.uri, position);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist and sits on this track, so taps while
     * another episode plays do nothing. The cache status is set to PAUSED first, and the pause
     * itself is a PAUSE intent sent through startService, not a direct call.
     */
    private void pausePlayback()
    {
        boolean playingPlaylist = false;
        boolean playingCurrentTrack = false;
        if(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            playingPlaylist = true;
        }
        if(playingPlaylist && audioService.currentTrackIndex==trackIndex)
        {
            playingCurrentTrack = true;
        }

        if(playingCurrentTrack)
        {
            if(audioCacheService!=null)
            {
                // set the pause state even if we aren't downloading, since we show status info for the file
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * isPlayingPlaylist only checks that the service holds this playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with trackIndex and never consults the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist!=null && playlist.getCurrentIndex()==trackIndex;
    }

    /**
     * Needs the service on this playlist and its currentTrackIndex equal to trackIndex. It does
     * not check the playback state, so it is also true while paused or stopped on that track.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex==trackIndex;
    }

    /**
     * A download may start unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * NONE, CANCELLED, ERROR and every other state allow it. Without a bound cache service the
     * answer is false.
     */
    private boolean canStartDownload(String uri)
    {
        if(audioCacheService==null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return !(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(String uri)
    {
        if(audioCacheService==null)
        {
            return false;
        }
        return audioCacheService.getStatus(uri)== CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for QUEUED and DOWNLOADING, the two states in which a cancel makes sense; false without
     * the cache service.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if(audioCacheService==null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * NONE when the cache service is unbound, otherwise the status the service reports for the
     * URI.
     */
    private CacheItem.CacheState getCacheState(String uri)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if(audioCacheService!=null)
        {
            cacheState = audioCacheService.getStatus(uri);
        }
        return cacheState;
    }

    /**
     * Replaces NONE with the caller's fallback. For a file the cache does not know while the
     * service plays, resolveCacheState(uri, PLAYING) gives PLAYING, whereas a DOWNLOADED file
     * keeps DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState)
    {
        CacheItem.CacheState cacheState = getCacheState(uri);
        if(cacheState== CacheItem.CacheState.NONE)
        {
            cacheState = fallbackState;
        }
        return cacheState;
    }

    private boolean blinkVisible = false;

    // blinks the current time while paused
    private void startBlink()
    {
        if(blinkTimer!=null)
        {
            blinkTimer.start();
        }
    }

    /**
     * After stopping, the label is forced visible so the blink cannot leave it hidden.
     */
    private void stopBlink()
    {
        if(blinkTimer!=null && currentTimeText!=null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause. The whole buttons area also gets the matching listener,
     * so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void setPlayingControls(boolean playing)
    {
        if(playButton ==null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton==null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView==null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView!=null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton !=null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton!=null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private SeekBar seekBar;
    /**
     * Lookup on first use. Callers check the result for null and then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar==null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeText==null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText!=null)
        {
            currentTimeText.setText(text);
        }
    }

    private TextView totalTimeText;

    private void setTotalTime(String text)
    {
        if(totalTimeText==null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText!=null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Puts the bar and the current-time label back to zero, used when playback stops or another
     * track takes over.
     */
    private void resetProgress()
    {
        if(seekBar==null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar!=null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Only a saved position above 0 is applied. A value of 0 or less leaves the bar where it is,
     * unlike setupSeekBar, which sets 0 in that case.
     */
    private void restoreProgress(String uri)
    {
        if(audioCacheService!=null)
        {
            int progress = audioCacheService.getProgress(uri);
            if(progress>0 && getSeekBar()!=null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The seek bar's progress, in milliseconds, is the resume point passed to every play and
     * download request; 0 when the bar is missing.
     */
    private int getSeekPosition()
    {
        int progress = 0;
        if(getSeekBar()!=null)
        {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress==null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress!=null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty URIs never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String uri)
    {
        return uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Empty string when there is no playlist or no item at trackIndex; otherwise the item's uri
     * field as stored.
     */
    private String getCurrentFileUri()
    {
        String uri = "";
        if(playlist!=null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem!=null)
            {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Without a bound cache service this changes nothing, so the previous status text stays.
     */
    private void updateStatus(String uri)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if(audioCacheService!=null)
        {
            cacheState = audioCacheService.getStatus(uri);
            updateStatusText(cacheState);
        }
    }

    private String buffering()
    {
        return getString(R.string.buffering);
    }

    private void setStatusMessage(String message)
    {
        if(statusText==null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText!=null)
        {
            statusText.setText(message);
        }
    }

    private TextView statusText;

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel.
     */
    private void updateStatusText(CacheItem.CacheState cacheState)
    {
        if(statusText==null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText!=null)
        {
            CharSequence message = "";
            if(cacheState!= CacheItem.CacheState.STOPPED && cacheState!= CacheItem.CacheState.READY)
            {
                message = cacheState.getLabel(this);
            }
            statusText.setText(message);
        }
    }

    /**
     * The go-to-current-track item shows only while the service is bound, a track is loaded, the
     * service holds this playlist, and the playlist's current index is a different episode. The
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if(goToCurrentTrackItem!=null)
        {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService!=null && trackIndex!=-1 && isPlayingPlaylist() && !isCurrentTrack();
            if(isVisible!=shouldBeVisible)
            {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing if the playlist is null or has no item at index. Otherwise trackIndex is
     * updated before any view is filled, because helpers such as getCurrentFileUri and
     * updateStatus read it.
     */
    private void loadTrack(int index)
    {
        if(playlist!=null)
        {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem!=null)
            {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and months. An unparsable date is shown as its raw text, and no date hides
                // the label.
                if(audioItem.date!=null && audioItem.date.length()>0)
                {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if(date!=null)
                    {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = audioItem.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText!=null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if(trackIndex!=-1 && playlist!=null)
                {
                    // Shown one-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
                    // x_of_y string.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackText!=null)
                    {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if(trackText!=null)
                {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if(dateText!=null && dateText.length()>0)
                {
                    if(dateView!=null)
                    {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if(dateView!=null)
                {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if(descriptionText!=null)
                {
                    descriptionText.setText(description==null ? getString(R.string.no_description) : description);
                }

                // episodes carry no artist, so the artist section stays hidden
                String artist = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if(artist.length()>0)
                {
                    if(artistHeading!=null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine!=null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText!=null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading!=null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine!=null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText!=null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Cache status and the saved position for the new episode replace what the
                // previous episode left on screen.
                updateStatus(audioItem.uri);
                // The download bar stays only while this episode is downloading; progress
                // broadcasts will show it again.
                if(getCacheState(audioItem.uri)!= CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.uri);
                // Duration is in seconds here, while the bar uses milliseconds: 90 seconds shows
                // formatSeconds(90) and sets the max to 90000. A duration of 0 or less leaves
                // total time and max unchanged.
                if(audioItem.duration>0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if(getSeekBar()!=null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Menu items and play controls are refreshed last, once trackIndex and the views
                // describe the new episode.
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, sectionId)).append(")");
            }
        }
    }

    /**
     * Applies the current service state directly, for a track loaded without a state broadcast.
     * Unlike the receiver, it reads isPlaying and getState from the service without comparing the
     * service's track with trackIndex.
     */
    private void syncPlaybackState()
    {
 	   	if(audioService!=null)
        {
            setPlayingControls(audioService.isPlaying());
		
		    AudioService.PlaybackState playbackState = audioService.getState();
		    if(playbackState == AudioService.PlaybackState.Playing)
            {
			    setupSeekBar();
			    stopBlink();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            }
            else if(playbackState == AudioService.PlaybackState.Paused)
            {
                startBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
            }
            else if(playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlink();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            }
            else if(playbackState == AudioService.PlaybackState.Preparing)
            {
                stopBlink();

                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Buffering text appears only for a remote item not already in the cache;
                    // cached or local playback keeps its state label.
                    if(audioItem!=null && audioItem.isRemote() && (audioCacheService==null || !audioCacheService.isAvailable(audioItem.uri)))
                    {
                        setStatusMessage(buffering());
                    }
                }
            }
        }
   }

    /**
     * Handles the audio service's local broadcasts. STATE_CHANGED drives the controls only for
     * this screen's track. POSITION_CHANGED moves the bar and stores the position. TRACK_CHANGED
     * makes the screen follow the service to another episode. ERROR shows the error label while
     * the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String playerState = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
            	AudioItem item = (AudioItem)intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                boolean matchingTrack = false;
                // A state counts as ours only when it comes from player type 2, the playlist's
                // current index equals trackIndex, and the broadcast item matches that current
                // item. For example, with trackIndex 4 and current index 4, a Paused state starts
                // blinking; if the service has moved to index 5, the screen is reset to a stopped
                // look instead.
                if(playerType==2 && playlist!=null && item!=null && playlist.getCurrentIndex()==trackIndex)
                {
                    // updated track matches our active track
                    if(item.isSameAs(playlist.getCurrentItem()))
                    {
                        matchingTrack = true;
                    }
                }

                if(!matchingTrack)
                {
                    // only update play state from other contexts
                    resetProgress();
                    setPlayingControls(false);
                    stopBlink();
                }
                else
                {
                    // only update UI state for our current active track
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
                    setPlayingControls(playbackState == AudioService.PlaybackState.Playing);

                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlink();

                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if(playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopBlink();

                        if(playlist!=null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem!=null && audioItem.isRemote() && (audioCacheService==null || !audioCacheService.isAvailable(audioItem.uri)))
                            {
                                setStatusMessage(buffering());
                            }
                        }
                    }

                    // The go-to item is rechecked only on a Playing state.
                    if(AudioService.PlaybackState.valueOf(playerState)==AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
            }
            else if("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
            	// sync our progress bar with the service
            	String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
            	// The extra is a URI and is matched against the episode on screen. The position,
            	// in the milliseconds the bar uses, is also saved to the cache, so it survives
            	// leaving the screen.
            	if(isCurrentFile(uri))
            	{
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    if(getSeekBar()!=null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
            		if(audioCacheService!=null)
            		{
            			audioCacheService.setProgress(uri, position);
            		}
            	}
            }
            else if("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                // the now playing text is not shown on this screen
            }
            else if("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(broadcastAction))
            {
                // keep the content activity in sync with whatever track is going to be played
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the comparison names the field
                // explicitly. isPlayingPlaylist also ensures audioService is non-null before
                // getPlayerType is called. The screen follows only when the service plays our
                // playlist as player type 2 and the index actually differs.
                if(isPlayingPlaylist() && audioService.getPlayerType()==2 && trackIndex!=Podcast31225_Episode.this.trackIndex)
                {
                    loadTrack(trackIndex);
                }
            }
            else if("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(broadcastAction))
         	{
                if(audioService!=null)
                {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to cache service broadcasts about the file on screen. Every branch except the
     * file-load one compares its FROM_URI or FILE extra with getCurrentFileUri, so events for
     * other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String broadcastAction = intent.getAction();
            if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(broadcastAction))
        	{
        		// update play/download options
        		String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
        		// Only the two cache files this screen selects and merges count.
        		if(filename!=null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31225_cache.dat")))
        		{
        			updateMenuItems();
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction))
        	{
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			updateMenuItems();
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction))
        	{
        		// A finished or already-present download hides the bar, refreshes the menu and
        		// shows DOWNLOADED, then records that state in the cache service as well.
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			hideDownloadProgress();
                    updateMenuItems();
        			updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    if(uri!=null && audioCacheService!=null && playlist!=null)
                    {
                        // attempt to restore progress directly from the audio service, if it is playing
                        int progress = -1;
                        if(isCurrentTrackPlaying())
                        {
                            progress = audioService.getPosition();
                        }
                        // progress stays -1 when the service is not on this track. Otherwise the
                        // position is stored together with DOWNLOADED in one call.
                        if(progress!=-1)
                        {
                            // do it all in one update
                            audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(broadcastAction))
        	{
        		// update the UI if this is the file we are currently viewing
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			// show the deleted status briefly, then restore the normal status
        			setStatusMessage(context.getString(R.string.status_deleted));
                    // After 4500 ms the temporary deleted message gives way to PLAYING or PAUSED
                    // from the audio service, or else to the cache status of the current file. The
                    // menu is refreshed at that point too.
                    if(handler!=null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(audioService!=null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if(audioCacheService!=null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if(audioCacheService!=null)
                                {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31225_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(broadcastAction))
            {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(broadcastAction))
        	{
           		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
        			if(message!=null && message.length()>0)
        			{
        				// An error text from the service is wrapped in the error_message format;
        				// without one, the generic ERROR label is shown.
        				message = context.getString(R.string.error_message, message);
        				setStatusMessage(message);
        			}
        			else
        			{
        				updateStatusText(CacheItem.CacheState.ERROR);
        			}
                    updateMenuItems();
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction))
        	{
           		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			// The status arrives as an enum name and is turned back into a CacheState with
        			// valueOf before it is shown.
        			String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
        			if(state!=null)
        			{
        				CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
        				updateStatusText(cacheState);
        				updateMenuItems();
        			}
        		}
        	}
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Shows byte-level download progress for the episode on screen and hides the progress bar on
     * cancel or error. Events for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String broadcastAction = intent.getAction();
            if("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(broadcastAction))
        	{
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
        			long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes of total and the bar uses units
                    // from toProgressUnits; once progress reaches the max, the bar hides. When
                    // progressBytes equals totalBytes, both convert to the same value and the bar
                    // is hidden. An unknown total of 0 or less shows only the byte count and
                    // leaves the bar untouched.
                    if(totalBytes>0)
                    {
                        String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);

                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int maxProgress = TimeFormatter.toProgressUnits(totalBytes);
                        if(downloadProgress==null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress!=null)
                        {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            boolean complete = progress>=maxProgress;
                            downloadProgress.setVisibility(complete ? View.GONE : View.VISIBLE);
                        }
                    }
                    else
                    {
                        String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
        			updateMenuItems();
        		}
        	}
            else if("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(broadcastAction))
        	{
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			updateStatusText(CacheItem.CacheState.CANCELLED);
        			hideDownloadProgress();
        			updateMenuItems();
        		}
        	}
        	else if("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(broadcastAction))
        	{
        		String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
        		if(uri!=null && uri.length()>0 && uri.equals(getCurrentFileUri()))
        		{
        			String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
        			if(message!=null && message.length()>0)
        			{
        				message = context.getString(R.string.error_message, message);
        				setStatusMessage(message);
        			}
        			else
        			{
        				updateStatusText(CacheItem.CacheState.ERROR);
        			}
        			hideDownloadProgress();
        			updateMenuItems();
        		}
        	}
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    ///endregion

    ///region Context Menu

    private final static int MENUITEM_DOWNLOAD_AND_PLAY = 0x0B;

    /**
     * Like the other MENUITEM_ constants, this id is added through addMenuItem and dispatched in
     * onContextItemSelected.
     */
    private final static int MENUITEM_DOWNLOAD = 0x0C;

    private final static int MENUITEM_CANCEL_DOWNLOAD = 0x0D;

    private final static int MENUITEM_STREAM = 0x0E;

    private final static int MENUITEM_PLAY = 0x0F;

    private final static int MENUITEM_PAUSE = 0x10;

    private final static int MENUITEM_STOP = 0x11;

    private final static int MENUITEM_REWIND = 0x12;

    private final static int MENUITEM_DELETE = 0x13;

    /**
     * Skips ids the menu already holds, so one context menu never shows the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        if(menu.findItem(id)==null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * Kept in a field so setPlayingControls can swap the buttons area between this and
     * pauseClickListener.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Plays with the mode read from preferences in onStart.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private View.OnClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Built each time the menu opens from the play, pause or buttons views. Without a bound cache
     * service or a playlist, only the header title is set. A remote episode not yet cached gets
     * download, cancel, stream, pause and stop entries as its state allows; otherwise play, pause
     * and stop depend on whether the service is on this track and playing. Rewind appears when the
     * bar is past 0, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu==null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService!=null && playlist!=null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem!=null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileUri()))
            {
                // show download options
                if(downloadsEnabled && canStartDownload(getCurrentFileUri()))
                {
                    addMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if(audioCacheService!=null)
                {
                    // do not offer 'stream' option when file is being streamed, is downloading or downloaded, or is playing or paused
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileUri());
                    canStream = cacheState!= CacheItem.CacheState.STREAMING &&
                            cacheState!= CacheItem.CacheState.DOWNLOADING &&
                            cacheState!= CacheItem.CacheState.DOWNLOADED &&
                            cacheState!= CacheItem.CacheState.PLAYING &&
                            cacheState!= CacheItem.CacheState.PAUSED;
                }
                if(canStream)
                {
                    addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
                }

                if(isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // show streaming/playback options
                if(audioService==null)
                {
                    if(!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if(!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            if(seekBar!=null && seekBar.getProgress()>0)
            {
                addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            if(audioCacheService.isAvailable(getCurrentFileUri()))
            {
                addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that return handle the item directly. Preferences and share only build an intent and
     * break out of the switch to the startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if(playlist!=null)
                {
                    int current = playlist.getCurrentIndex();
                    if(current!=-1)
                    {
                        loadTrack(current);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            case R.id.rewind:
            {
                // The stored progress reset applies to the playlist's current item, the one the
                // service plays, which may differ from the episode on screen. The bar is reset
                // only when the screen shows that track.
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    // need this for when seekbar is hidden
                    if(audioCacheService!=null && playlist!=null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem!=null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if(getSeekBar()!=null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop:
            {
                // STOP is sent whenever the service holds this playlist, even if it is playing a
                // different episode of it.
                if(isPlayingPlaylist())
                {
                    Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.download:
                // Without a bound cache service, the same request goes as a DOWNLOAD intent
                // through startService, with the URI and autoplay off.
                if(audioCacheService!=null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if(audioCacheService!=null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Delete goes to the bound service when there is one, otherwise as a DELETE intent
            // carrying the URI.
            case R.id.delete:
                if(audioCacheService!=null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.share:
            {
                // Builds "title (artist, album, date) uri" and leaves out empty parts. For
                // example, title T, album C and a parsable date give "T (C, date) uri"; a title
                // alone gives "T uri". Dates that do not parse are dropped. Without a playlist,
                // the activity title is shared instead.
                String acctArticleStr = "";
                // If the playlist has no item at trackIndex, the empty acctArticleStr becomes the
                // shared name.
                String playerName = getTitle().toString();
                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        String accountArticleTitle = audioItem.title;
                        String accountArticleAuthor = audioItem.artist;
                        String accountArticleCredit = audioItem.album;
                        String accountArticleDate = audioItem.date;
                        boolean includeAuthor = accountArticleAuthor!=null && accountArticleAuthor.length()>0;
                        boolean includeCredit = accountArticleCredit!=null && accountArticleCredit.length()>0;
                        boolean includeDate = accountArticleDate!=null && accountArticleDate.length()>0;
                        acctArticleStr += accountArticleTitle;
                        if(includeAuthor || includeCredit || includeDate)
                        {
                            acctArticleStr += " (";
                            if(includeAuthor)
                            {
                                acctArticleStr += accountArticleAuthor;
                                if(includeCredit)
                                {
                                    acctArticleStr += ", " + accountArticleCredit;
                                }
                                if(includeDate)
                                {
                                    Date date = DateParser.parse(accountArticleDate);
                                    if(date!=null)
                                    {
                                        acctArticleStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(includeCredit)
                            {
                                acctArticleStr += accountArticleCredit;
                                if(includeDate)
                                {
                                    Date date = DateParser.parse(accountArticleDate);
                                    if(date!=null)
                                    {
                                        acctArticleStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(includeDate)
                            {
                                Date date = DateParser.parse(accountArticleDate);
                                if(date!=null)
                                {
                                    acctArticleStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            acctArticleStr += ")";
                        }
                        acctArticleStr += " ";
                        acctArticleStr += audioItem.uri;
                    }
                    playerName = acctArticleStr;
                }

                // The final text is the listening_to string formatted with that name, sent as
                // plain text with ACTION_SEND.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, playerName));
                intent = sendIntent;
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Each known entry returns true. As in the options menu, cache actions use the bound service
     * when present and otherwise fall back to a service intent carrying the URI extra.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch(item.getItemId())
        {
        	case MENUITEM_DOWNLOAD_AND_PLAY:
        	{
                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        // The same pending intent goes either to startDownload or, without a bound
                        // service, into the AUTOPLAY_INTENT extra next to AUTOPLAY true.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast31225.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if(audioCacheService!=null)
                        {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            	return true;
        	}
        	case MENUITEM_DOWNLOAD:
        	{
                if(audioCacheService!=null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                startService(intent);
            	return true;
        	}
        	case MENUITEM_CANCEL_DOWNLOAD:
                if(audioCacheService!=null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
            	return true;
        	case MENUITEM_STREAM:
        	{
            	playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
            	return true;
        	}
        	case MENUITEM_PLAY:
        	{
        		playTrack(playerMode);
                getActivityTitleForAnalytics();
            	return true;
        	}
        	case MENUITEM_PAUSE:
        	{
            	if(isCurrentTrackPlaying())
            	{
    				pausePlayback();
            	}
            	return true;
        	}
        	case MENUITEM_STOP:
        	{
                if(isPlayingPlaylist())
                {
                    Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
            	return true;
        	}
        	case MENUITEM_REWIND:
        	{
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    // need this for when seekbar is hidden
                    if(audioCacheService!=null && playlist!=null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem!=null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if(getSeekBar()!=null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            	return true;
        	}
        	case MENUITEM_DELETE:
       		{
                if(audioCacheService!=null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                    return true;
                }
                intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
        		return true;
       		}
        	default:
        		return super.onContextItemSelected(item);
        }
    }

    /**
     * Recomputes the go-to, download, cancel and delete items whenever the menu is prepared.
     * Cancel shows here for queued or downloading files. With downloads disabled, no cache service
     * or no playlist, the three download items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(goToCurrentTrackItem!=null)
        {
            if(playlist!=null && audioService!=null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // Example: the service holds this playlist at index 3 while the screen shows 1, so
                // go-to is visible; at index 1 or -1 it is hidden.
                goToCurrentTrackItem.setVisible(playingPlaylist && current!=-1 && current!=trackIndex);
            }
            else
            {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if(downloadsEnabled && audioCacheService!=null && playlist!=null)
        {
            String uri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem!=null && audioItem.isRemote();
            boolean offlineAvailable = audioCacheService.isAvailable(uri);
            if(downloadItem!=null)
            {
                downloadItem.setVisible(canDownload && !offlineAvailable && canStartDownload(uri));
            }
            if(cancelDownloadItem!=null)
            {
                cancelDownloadItem.setVisible(canDownload && !offlineAvailable && isQueuedOrDownloading(uri));
            }
            if(deleteItem!=null)
            {
                deleteItem.setVisible(audioItem!=null && audioItem.isDownloadable() && audioCacheService.isAvailable(getCurrentFileUri()));
            }
        }
        else
        {
            if(downloadItem!=null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem!=null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem!=null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the download, cancel and delete rules of onPrepareOptionsMenu, except that cancel shows
     * only while downloading. It changes an item only when its visibility differs and invalidates
     * the menu once at the end if anything changed, so frequent progress broadcasts do not rebuild
     * the menu each time.
     */
    private void updateMenuItems()
    {
        boolean invalidateMenu = false;
        if(audioCacheService!=null && playlist!=null)
        {
            String uri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem!=null && audioItem.isRemote();
            boolean offlineAvailable = audioCacheService.isAvailable(uri);
            if(downloadItem!=null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && !offlineAvailable && canStartDownload(uri);
                if(isVisible!=shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if(cancelDownloadItem!=null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && !offlineAvailable && isDownloading(uri);
                if(isVisible!=shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if(deleteItem!=null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem!=null && audioItem.isDownloadable() && audioCacheService.isAvailable(getCurrentFileUri());
                if(isVisible!=shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        }
        else
        {
            if(downloadItem!=null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if(cancelDownloadItem!=null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if(deleteItem!=null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if(invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Captured in onCreateOptionsMenu so their visibility can change later; they stay null until
     * the menu is created, and each user checks for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToCurrentTrackItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are looked up right after inflation and kept so updateMenuItems and
        // onPrepareOptionsMenu can toggle them without a menu reference.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item stays, shown as an action with its icon, only while shareEnabled is true;
        // otherwise it is removed from the menu.
        if(shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem!=null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Calling super after populating the menu is necessary here to ensure that the
        // action bar helpers have a chance to handle this event.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	///endregion

    @Override
    public void onDelayedAdLoad()
    {
        // The base class handles the delayed-load event first, then the ad is loaded into the same
        // layout used in onCreate.
        super.onDelayedAdLoad();

        // load an ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
