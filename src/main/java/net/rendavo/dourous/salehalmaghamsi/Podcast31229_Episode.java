/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, seek, download,
 * cancel or delete it. Playback goes through a bound AudioService and download and cache state
 * through a bound AudioCacheService, both bound in onStart and unbound in onStop. Local broadcasts
 * from the player, the file downloader and the cache arrive in three inner receivers, which update
 * the seek bar, play/pause buttons, status text and menus. All of this shares the fields playlist
 * and trackIndex, which pick the shown episode; getCurrentFile turns them into the URI that every
 * broadcast is matched against.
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
 * Holds the shown episode's state plus references to both services; every view reference is looked
 * up lazily and may stay null if the layout lacks that view.
 */
public class Podcast31229_Episode extends AndromoActivity {

    /**
     * Stays -1 until onCreate resolves it through ResourceLookup; showTrack passes it back to
     * ResourceLookup.getName to build its label.
     */
    int resourceId = -1;

    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast31229_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return true; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void setContentView() { setContentView(R.layout.audio_episode_main); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private LocalBroadcastManager broadcastManager;
    /**
     * While this stays false, onPrepareOptionsMenu hides the download, cancel and delete items,
     * and onCreateContextMenu adds no download entries.
     */
    private static boolean offlineEnabled = false;

    /**
     * Intent extra naming the episode to show; onCreate, onStart and onNewIntent read it with -1
     * meaning "none given".
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Comes from Podcast31229_PlaylistManager, or becomes the service's own playlist object when
     * both describe the same list.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 when none; saved under "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Stays false here, so onCreateOptionsMenu removes the share item.
     */
    private boolean showShare = false;
    private int toolbarColor;
    private SeekBar seekBar;
    /**
     * Flipped by each blinker tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These four are null until onCreateOptionsMenu finds them, so every use checks for null
     * first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Toggles the current time text on and off while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentText is only set once setCurrentTime has looked it up, so early ticks do
            // nothing.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(((blinkVisible) ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set only when onServiceConnected gets a live service back, and cleared on disconnect and in
     * onStop; most methods treat null as "no player".
     */
    private AudioService playbackService;
    private boolean playerBound;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind twice; onStop resets it.
     */
    private boolean playerBindRequested;
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pair of bound and requested flags as for the player, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * STREAM until onStart reads the user's default from PodcastPreferences; the play button and
     * the Play context entry use it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Cached after the first lookup; onStop nulls the field, so the view is found again after a
     * restart.
     */
    private SeekBar getSeekBar(){
        if (seekBar == null){
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Uses the cache's state for the file unless it is NONE or the service is unbound, in which
     * case the caller's default wins. Example: while playing, a cache reporting NONE shows
     * PLAYING, but one reporting DOWNLOADING shows DOWNLOADING.
     */
    private CacheItem.CacheState getCacheState(String file, CacheItem.CacheState defaultState){
        CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE){
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Built during construction with no explicit looper, so it posts to the activity's main
     * thread; the DELETED handler uses it for a delayed status reset.
     */
    private final Handler handler = new Handler();

    /**
     * Tint kept until a theme or swatch colour replaces it; applyToolbarColor applies it to the
     * controls and texts.
     */
    private int accentColor = 0xdfffffff;
    private void applyToolbarColor(int color){
        // -1 means "no tint given": the colour is then resolved from the toolbar_theme attribute,
        // and if that attribute is absent (0) the previous accent colour stays.
        if (color == -1){
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0){
                int resolvedTint = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = resolvedTint;
            }
        }else{
            accentColor = color;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null){
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with the accent.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null){
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null){
            currentTimeView.setTextColor(accentColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null){
            statusView.setTextColor(accentColor);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null){
            totalTimeView.setTextColor(accentColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null){
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null){
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Does nothing when there is no playlist or the index has no item, so trackIndex only changes
     * to an index that resolves. It sets trackIndex first because every helper called below
     * (getCurrentFile, refreshOptionsMenu, syncWithService) reads it.
     */
    private void showTrack(int index){
        if (playlist != null){
            AudioItem item = playlist.getItem(index);
            if (item != null){
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";
                // A date the parser understands is shown relative to now, for example "5 min.
                // ago". One it cannot parse is shown as the raw date text.
                if (item.date != null && item.date.length() > 0){
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null){
                        // Relative span with minute resolution and abbreviations, measured against
                        // the current time taken just above.
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }else{
                        date = item.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null){
                    textView.setText(title);
                }
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null){
                    // Positions are 1-based on screen: index 0 of a 12-item playlist fills x_of_y
                    // with 1 and 12.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null){
                        trackTextView.setText(text);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (trackTextView != null){
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0){
                    if (dateTextView != null){
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (dateTextView != null){
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null){
                    textView.setText((description != null) ? description : getString(R.string.no_description));
                }

                TextView artistTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = (View)findViewById(R.id.artist_line);
                TextView artistValueTextView = (TextView)findViewById(R.id.artist_text);
                String artists = "";
                if (artists != null && artists.length() > 0){
                    if (artistTextView != null){
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null){
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistValueTextView != null){
                        artistValueTextView.setText(artists);
                        artistValueTextView.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (artistTextView != null){
                        artistTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null){
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistValueTextView != null){
                        artistValueTextView.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache first; the download bar is hidden unless this file
                // is downloading, then any saved position is put back on the seek bar.
                refreshStatus(item.uri);
                CacheItem.CacheState cacheState = getCacheStatus(item.uri);
                if (cacheState != CacheItem.CacheState.DOWNLOADING){
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);

                // item.duration is in seconds while the seek bar works in milliseconds, so 95
                // seconds gives a maximum of 95000; items without a duration keep the previous
                // maximum until refreshProgress sets the player's value.
                if (item.duration > 0){
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null){
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // updateMenuItems handles the go-to-current item; refreshOptionsMenu handles
                // download, cancel and delete.
                updateMenuItems();
                refreshOptionsMenu();

                // Applies the player's live state when a service is bound; before binding this
                // returns at once and the connection callback does the sync instead.
                syncWithService();
                getActivityTitleForAnalytics();
                // The analytics label is built but not used any further
                String activityInfo = "Podcast (" + ResourceLookup.getName(this, resourceId) + ")";
            }
        }
    }

    /**
     * Polls the player once a second by reposting itself on the seek bar while the service is
     * playing. It moves the bar only when the service's playlist and current index match this
     * episode. The loop ends on pause or stop, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (playbackService != null && (playbackService.isPlaying() || playbackService.isPaused())) {
                    boolean isServicePlaylist = (playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist()));
                    boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int pos = playbackService.getPosition();
                        // A position of 0 or less is shown as 0:00 rather than formatted.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        }else{
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the activity's playlist with the service's when the player connects, then
     * refreshes the seek bar and menus.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            playbackService = (AudioService) binder.serviceReference.get();
            // A binder whose service reference has already been cleared leaves the activity
            // unbound.
            if (playbackService == null) return;
            playerBound = true;
            refreshProgress();
            if (playlist != null){
                Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0){
                    // Adopting the service's object means both sides read the same current index
                    // afterwards.
                    if (playlist.isSamePlaylist(servicePlaylist)){
                        playlist = servicePlaylist;
                    }else{
                        // A different playlist is pushed to the service only when nothing is
                        // preparing, playing or paused, so opening an episode does not interrupt
                        // another playlist's playback.
                        if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.state == AudioService.PlaybackState.Playing ||
                                servicePlaylist.state == AudioService.PlaybackState.Paused)){

                            playbackService.setPlaylist(playlist);
                            // player type 2 is the podcast player
                            playbackService.playerType = 2;
                        }
                    }
                }else{
                    // An empty or missing service playlist is simply replaced with this one.
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                if (playbackService != null){

                    // Compares the playlist's current index with the shown episode, then stops the
                    // blinking time only if the service is paused on the very same item.
                    boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;

                    if (isCurrentTrack) {

                        AudioService.PlaybackState state = playbackService.state;

                        if (state == AudioService.PlaybackState.Paused){
                            AudioItem currentTrackItem = playlist.getCurrentItem();
                            boolean isServiceTrackItem = currentTrackItem != null && currentTrackItem.isSameAs(playbackService.getCurrentItem());
                            if (isServiceTrackItem){
                                stopBlinking();
                            }
                        }
                    }
                }

            }else{
                // With no playlist of its own, the activity adopts the service's podcast playlist
                // (player type 2) if that playlist names this activity class or a fragment of it,
                // and shows its current track.
                Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && playbackService.getPlayerType() == 2){
                    String episodeClassName = Podcast31229_Episode.this.getClass().getName();
                    if (episodeClassName.equals(servicePlaylist.activityClassName) ||
                            episodeClassName.contains(servicePlaylist.classNameFragment)){
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
            playbackService = null;
        }
    };

    /**
     * When the cache connects it selects the shared cache file, asks for this podcast's file to be
     * merged into it, then refreshes status, saved position and menus for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // cacheBound is already true here even if the reference came back null; every later
            // use checks cacheService itself.
            if (cacheService != null){
                cacheService.selectCache("audio_cache.dat");
                cacheService.requestMerge("Podcast31229_cache.dat");
                if (playlist != null){
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null){
                        refreshStatus(item.uri);
                        boolean isServicePlaylist = (playbackService != null && playlist.isSamePlaylist(playbackService.getPlaylist()));
                        boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;
                        // The saved position is restored only when the player is not on this
                        // episode, since the player's live position is more current.
                        if (!isCurrentTrack){
                            restoreProgress(item.uri);
                        }
                    }
                    refreshOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * menu.add is skipped when the id is already present, so building the menu twice cannot
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId){
        MenuItem item = menu.findItem(id);
        if (item == null){
            item = menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Item ids for the episode context menu, dispatched in onContextItemSelected.
     */
    private static final int CMD_CONTEXT_EPISODE_PLAY_AND_DOWNLOAD = 11;
    private static final int CMD_CONTEXT_EPISODE_DOWNLOAD = 12;
    private static final int CMD_CONTEXT_EPISODE_CANCEL_DOWNLOAD = 13;
    private static final int CMD_CONTEXT_EPISODE_STREAM = 14;
    private static final int CMD_CONTEXT_EPISODE_PLAY = 15;
    private static final int CMD_CONTEXT_EPISODE_PAUSE = 16;
    private static final int CMD_CONTEXT_EPISODE_STOP = 17;
    private static final int CMD_CONTEXT_EPISODE_REWIND = 18;
    private static final int CMD_CONTEXT_EPISODE_DELETE = 19;

    /**
     * False with no cache service; otherwise true for every state except queued, downloading,
     * downloaded and playing.
     */
    private boolean canDownload(String file){
        if (cacheService == null) return false;

        CacheItem.CacheState cacheState = cacheService.getStatus(file);
        return (cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * True while the file waits in the queue or is transferring; false when the cache service is
     * not bound.
     */
    private boolean isQueuedOrDownloading(String file){
        if (cacheService == null) return false;

        CacheItem.CacheState cacheState = cacheService.getStatus(file);
        return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: only an active transfer counts.
     */
    private boolean isDownloading(String file){
        if (cacheService == null) return false;

        CacheItem.CacheState cacheState = cacheService.getStatus(file);
        return (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Null or empty never matches, since getCurrentFile returns an empty string when nothing is
     * shown.
     */
    private boolean isCurrentFile(String file){
        return (file != null && file.length() > 0 && (file.equals(getCurrentFile())));
    }

    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack(){
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFile(){
        String currentFile = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    private boolean isServicePlaylist(){
        boolean isServicePlaylist = (playbackService != null && playlist != null &&
                playlist.isSamePlaylist(playbackService.getPlaylist()));
        return  isServicePlaylist;
    }

    /**
     * True when the service holds this playlist and its current index is the shown episode; it
     * does not check whether audio is actually playing.
     */
    private boolean isCurrentPlaying(){
        boolean isServicePlaylist = isServicePlaylist();
        boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;
        return isServicePlaylist && isCurrentTrack;
    }

    private CacheItem.CacheState getCacheStatus(String currentFile){
        return ((cacheService != null) ? cacheService.getStatus(currentFile) : CacheItem.CacheState.NONE);
    }

    /**
     * Milliseconds from the slider, or 0 without one; used as the resume point for play intents.
     */
    private int getSeekPosition(){
        int seekTo = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null){
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Returns at once unless the service is on this episode. Otherwise the cache entry is marked
     * PAUSED before the pause action is sent through startService.
     */
    private void pausePlayback(){
        boolean isServicePlaylist = isServicePlaylist();
        boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;

        if (!isCurrentTrack) return;

        if (cacheService != null){
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }
        Intent pauseIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    /**
     * startService delivers the intent's action every time; the first call also binds, while later
     * calls refresh the seek bar directly because the connection callback will not fire again.
     */
    private void startPlayerService(Intent intent){
        startService(intent);
        if (!playerBound){
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }else{
            refreshProgress();
        }
    }

    private void setTotalTime(String text){
        if (timeTotalText == null){
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null){
            timeTotalText.setText(text);
        }
    }

    /**
     * Besides swapping the two icons, points the buttons container's click listener at the
     * opposite action, so tapping it pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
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
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String text){
        if (timeCurrentText == null){
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null){
            timeCurrentText.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Mirrors the player's current state onto the controls, using the same rules as the
     * STATE_CHANGED branch of AudioServiceReceiver but reading the state from the service
     * directly.
     */
    private void syncWithService(){
        if (playbackService == null) return;

        setPlayPauseVisible(playbackService.isPlaying());

        AudioService.PlaybackState state = playbackService.getState();

        if (state == AudioService.PlaybackState.Playing){
            refreshProgress();
            startBlinking();

            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;

            // Starts from PLAYING and lets a more specific cache state such as DOWNLOADING take
            // its place.
            cacheState = getCacheState(getCurrentFile(), cacheState);

            setStatusText(cacheState);

        }else if (state == AudioService.PlaybackState.Paused){

            stopBlinking();

            setStatusText(CacheItem.CacheState.PAUSED);

        }else if (state == AudioService.PlaybackState.Stopped){
            // A stopped player rewinds the slider to 0 and blinks the time.
            resetSeekBar();
            startBlinking();

            CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;

            cacheState = getCacheState(getCurrentFile(), cacheState);

            setStatusText(cacheState);

        }else if (state == AudioService.PlaybackState.Preparing){
            startBlinking();

            if (playlist != null){
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" is shown only for downloadable items that the cache does not already
                // hold.
                if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isAvailable(item.uri))){
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void startBlinking() {
        // Only starts once the time text has been looked up; making it visible at once keeps a
        // tick from starting it hidden.
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays in the user's default mode; the analytics title call's result is not used.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Both listeners are created once and reused by setPlayPauseVisible and onCreate.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Needs a valid index. First it hands the playlist to the service and marks the service
     * active, then picks a path: a local file plays directly; a downloadable non-live item plays
     * from the cache if stored, streams in STREAM mode, or is queued for download otherwise. Any
     * other item, such as a live stream, gets no play intent here.
     */
    private void startPlayback(PlayMode playMode){
        if (playlist != null && playlist.isValidIndex(trackIndex)){
            if (playbackService != null){
                playbackService.setPlaylist(playlist);
                playbackService.playerType = 2;
                playbackService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null){
                if (item.isLocalFile()){
                    Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                    // The slider position becomes both the SEEK_TO extra and the cache's saved
                    // progress, so playback resumes where the slider stands.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                    if (cacheService != null){
                        cacheService.setProgress(item.uri, seekTo);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startPlayerService(playIntent);

                }else if (!item.isLiveStream() && item.isDownloadable()){
                    if (cacheService != null){
                        if (cacheService.isAvailable(item.uri)){
                            Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);

                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            // STREAMING is shown only if the service is already streaming this
                            // very file; every other case shows PLAYING.
                            if (playbackService == null || !isCurrentFile(playbackService.getCurrentItem().uri) || !playbackService.isStreaming()) {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }else{
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(cacheState);
                            startPlayerService(playIntent);

                        }else{
                            if (playMode == PlayMode.STREAM){
                                Intent playIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                playIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);

                                CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                                // The reverse of the cached branch: PLAYING only when the service
                                // already plays this file locally, STREAMING otherwise.
                                if (playbackService == null || !isCurrentFile(playbackService.getCurrentItem().uri) || !playbackService.isLocalPlayback()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }else{
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                setStatusText(cacheState);
                                startPlayerService(playIntent);

                            }else if (canDownload(item.uri)){
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0){
                                    if (StorageUtils.isExternalStorageAvailable()){

                                        int seekTo = getSeekPosition();
                                        cacheService.setProgress(fromUri, seekTo);

                                        // The cache service reports failure to queue the download
                                        // through its return value, which becomes a toast.
                                        if (!cacheService.download(fromUri, true)){
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }else{
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }else{
                        // Downloadable items cannot play at all while the cache service is
                        // unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState cacheState){
        if (statusText == null){
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null){
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Free text such as download progress or error messages, used instead of a state label.
     */
    private void setStatusMessage(String text){
        if (statusText == null){
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null){
            statusText.setText(text);
        }
    }

    private void resetSeekBar(){
        SeekBar seekBar = getSeekBar();
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Without a cache service the status text is left as it was.
     */
    private void refreshStatus(String currentFile){
        if (cacheService != null){
            CacheItem.CacheState status = cacheService.getStatus(currentFile);
            setStatusText(status);
        }
    }

    private void hideDownloadProgress(){
        if (downloadProgress == null){
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null){
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the slider where it is.
     */
    private void restoreProgress(String currentFile){
        if (cacheService != null){
            int progress = cacheService.getProgress(currentFile);
            if (progress > 0){
                SeekBar seekBar = getSeekBar();
                if (seekBar != null){
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }


    /**
     * Recomputes the download, cancel and delete items and calls supportInvalidateOptionsMenu only
     * if one of them actually changed, so repeated broadcasts do not rebuild the menu each time.
     * With no cache service or playlist all three are hidden.
     */
    private void refreshOptionsMenu(){
        boolean menuChanged = false;

        if (cacheService != null && playlist != null){

            String currentFile = getCurrentFile();
            boolean downloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()){
                // An item is downloadable only if its type allows it and it is not cached yet.
                // Download and cancel depend on this; delete needs the cached copy instead.
                downloadable = !cacheService.isAvailable(currentFile);
            }
            if (downloadItem != null){
                boolean visible = downloadItem.isVisible();
                boolean canDownloadVisible = downloadable && canDownload(currentFile);
                if (visible != canDownloadVisible){
                    downloadItem.setVisible(canDownloadVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null){
                boolean visible = cancelDownloadItem.isVisible();
                boolean isDownloadingVisible = downloadable && isDownloading(currentFile);
                if (visible != isDownloadingVisible){
                    cancelDownloadItem.setVisible(isDownloadingVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null){
                boolean visible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file the cache already holds.
                boolean deleteVisible = item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentFile());
                if (visible != deleteVisible){
                    deleteItem.setVisible(deleteVisible);
                    menuChanged = true;
                }
            }
        }else{
            if (downloadItem != null){
                if (downloadItem.isVisible()){
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null){
                if (cancelDownloadItem.isVisible()){
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null){
                if (deleteItem.isVisible()){
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged){
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows "go to current track" only while the service plays this playlist and the shown episode
     * is not its current one.
     */
    private void updateMenuItems(){
        if (gotoCurrentItem != null){
            boolean visibleBefore = gotoCurrentItem.isVisible();
            boolean visibleAfter = (playbackService != null && trackIndex != -1 && isServicePlaylist() && !isCurrentTrack());
            if (visibleBefore != visibleAfter){
                gotoCurrentItem.setVisible(visibleAfter);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Built on long press of the play, pause or buttons views. The header is always set; items
     * appear only with a bound cache service and a playlist. Uncached downloadable items get
     * download, stream, pause and stop entries; anything else gets play, pause and stop entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !cacheService.isAvailable(getCurrentFile())){

            if (offlineEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CMD_CONTEXT_EPISODE_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CMD_CONTEXT_EPISODE_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())){
                addMenuItem(menu, CMD_CONTEXT_EPISODE_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String currentFile = getCurrentFile();

            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = true;

            if (cacheService != null){
                CacheItem.CacheState cacheState = cacheService.getStatus(currentFile);
                canStream = (cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED);
            }

            if (canStream){
                addMenuItem(menu, CMD_CONTEXT_EPISODE_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentPlaying() && playbackService.isPlaying()){
                addMenuItem(menu, CMD_CONTEXT_EPISODE_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() && (playbackService.isPlaying() || playbackService.isPaused())){
                addMenuItem(menu, CMD_CONTEXT_EPISODE_STOP, R.string.audio_context_menu_stop);
            }

        }else{
            // With no service, isCurrentPlaying is false, so Play is always added here.
            if (playbackService == null){

                if (!isCurrentPlaying() || !playbackService.isPlaying()){
                    addMenuItem(menu, CMD_CONTEXT_EPISODE_PLAY, R.string.audio_context_menu_play);
                }
            }else{
                if (!isCurrentPlaying() || !playbackService.isPlaying()) {
                    addMenuItem(menu, CMD_CONTEXT_EPISODE_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && playbackService.isPlaying()) {
                    addMenuItem(menu, CMD_CONTEXT_EPISODE_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (playbackService.isPlaying() || playbackService.isPaused())) {
                    addMenuItem(menu, CMD_CONTEXT_EPISODE_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Uses the seekBar field directly, so Rewind is left out while the field is null (after
        // onStop) or the slider is at 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CMD_CONTEXT_EPISODE_REWIND, R.string.audio_context_menu_rewind);
        }

        if (cacheService.isAvailable(getCurrentFile())){
            addMenuItem(menu, CMD_CONTEXT_EPISODE_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that return true skip the analytics call at the end; only Stream, Play and
     * Play-and-download break out of the switch and reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id){
            case CMD_CONTEXT_EPISODE_STREAM:{
                startPlayback(PlayMode.STREAM);
                break;
            }
            case CMD_CONTEXT_EPISODE_PLAY:{
                startPlayback(playMode);
                break;
            }
            // Builds a pending intent for this playlist and track with a fresh id and passes it to
            // the cache download with autoplay requested; when the cache is not bound, the same
            // data travels as extras on a DOWNLOAD intent.
            case CMD_CONTEXT_EPISODE_PLAY_AND_DOWNLOAD:{
                if (playlist == null) return true;

                AudioItem playItem = playlist.getItem(trackIndex);

                if (playItem == null) return true;

                String title = playItem.title;
                int messageId = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast31229.createPendingIntent(this, playlist, trackIndex, title, messageId);

                if (cacheService != null){
                    cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                }else{
                    // Fallback while unbound: the cache service is started with a DOWNLOAD action
                    // and the file URI as an extra.
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }
            case CMD_CONTEXT_EPISODE_DOWNLOAD:{
                if (cacheService != null){
                    cacheService.download(getCurrentFile(), false);
                }else{
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CMD_CONTEXT_EPISODE_CANCEL_DOWNLOAD:{
                if (cacheService != null){
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case CMD_CONTEXT_EPISODE_DELETE:{
                if (cacheService != null){
                    cacheService.deleteCache(getCurrentFile());
                }else{
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case CMD_CONTEXT_EPISODE_PAUSE:{
                if (isCurrentPlaying()){
                    pausePlayback();
                }
                return true;
            }
            case CMD_CONTEXT_EPISODE_STOP:{
                // Stop is sent only when the service holds this playlist, whichever of its tracks
                // is current.
                if (isServicePlaylist()){
                    Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may differ from the shown one; the slider is reset only when the shown episode
            // is the one playing.
            case CMD_CONTEXT_EPISODE_REWIND:{
                if (isServicePlaylist()){
                    playbackService.seekTo(0);
                    if (cacheService != null && playlist != null){
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null){
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null){
                        if (isCurrentPlaying()){
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");

                        }
                    }

                }
                return true;
            }
            default:{
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Loads the ad again into contentAdLayout after the superclass handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up views and listeners. Playlist loading and display happen in onStart, which runs
     * next. Each control is registered for the context menu, so a long press opens the menu built
     * in onCreateContextMenu.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31229_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null){
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null){
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null){
            registerForContextMenu(buttonsView);
        }

        if (resourceId == -1){
            resourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31229");
        }
        if (savedInstanceState != null){
            // The restored index is what onStart shows once it has loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1){
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1){
            Intent intent = getIntent();
            if (intent != null){
                int trackIndex1 = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                playlist = Podcast31229_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex1);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);

    }

    /**
     * Keeps references to the items that later code shows or hides, then removes the share item
     * unless showShare is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, picks up the currently
     * loaded playlist, and shows the requested episode when an index is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null){
            setIntent(intent);
            Playlist loadedPlaylist = Podcast31229_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null){
                playlist = loadedPlaylist;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index != -1){
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Builds the share text from title, artist, album and a parsed date, then the URI.
            // Example: title "Ep 5", artist "A", no album, no date gives "Ep 5 (A) " followed by
            // the URI. Without a playlist the activity title is shared instead.
            case R.id.share:{
                String title = "";
                String header = getTitle().toString();
                if (playlist != null){
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null){
                        title = item1.title;
                        String artist = item1.artist;
                        String band = item1.album;
                        String published = item1.date;
                        boolean foundArtist = (artist != null && artist.length() > 0);
                        boolean foundBand = (band != null && band.length() > 0);
                        boolean foundPublished = (published != null && published.length() > 0);
                        if (foundArtist || foundBand || foundPublished){
                            title += " (";
                            if (foundArtist){
                                title += artist;
                                if (foundBand){
                                    title += ", " + band;
                                }
                                if (foundPublished){
                                    Date date = DateParser.parse(published);
                                    if (date != null){
                                        // A date that DateParser cannot parse is left out of the
                                        // text.
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }else if (foundBand){
                                title += band;
                                if (foundPublished){
                                    Date date = DateParser.parse(published);
                                    if (date != null){
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }else if (foundPublished){
                                Date date = DateParser.parse(published);
                                if (date != null){
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item1.uri;
                    }
                    // When the playlist has no item at trackIndex, title is still empty and
                    // becomes the shared header.
                    header = title;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, header));
                startActivity(intent);
                return true;
            }
            // Shows the playlist's current index, or explains by toast that there is none or that
            // no playlist is loaded.
            case R.id.goto_current_track:{
                if (playlist != null){
                    int index = playlist.getCurrentIndex();
                    if (index != -1){
                        showTrack(index);
                    }else{
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download:{
                if (cacheService != null){
                    cacheService.download(getCurrentFile(), false);
                }else{
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download:{
                if (cacheService != null){
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.rewind:
            {
                // Same behaviour as the Rewind context entry.
                if (isServicePlaylist()){
                    playbackService.seekTo(0);
                    if (cacheService != null && playlist != null){
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null){
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null){
                        if (isCurrentPlaying()){
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null){
                    cacheService.deleteCache(getCurrentFile());
                }else{
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case R.id.stop: {
                if (isServicePlaylist()){
                    Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is about to show. The go-to item is visible when the service plays
     * this playlist and its current index differs from the shown one. The download, cancel and
     * delete items also need offlineEnabled and a bound cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null){
            if (playlist != null && playbackService != null){
                boolean isPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean visible = isPlaylist && index != -1 && index != trackIndex;
                gotoCurrentItem.setVisible(visible);
            }else{
                gotoCurrentItem.setVisible(false);
            }
        }
        if (offlineEnabled && cacheService != null && playlist != null){

            String currentFile = getCurrentFile();
            boolean downloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()){
                downloadable = !cacheService.isAvailable(currentFile);
            }
            if (downloadItem != null){
                downloadItem.setVisible(downloadable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null){
                // Here a queued file also shows Cancel, while refreshOptionsMenu uses only
                // isDownloading.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null){
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentFile()));
            }
        }else{
            if (downloadItem != null){
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null){
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null){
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Saves the cache before unbinding, while cacheService still points at the bound service.
     * Unbinding clears both flag pairs so onStart binds again. Receivers are unregistered so
     * nothing updates a stopped screen. Nulling seekBar ends progressUpdater's loop, and nulling
     * statusText makes the next use look the view up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(Podcast31229_Episode.this, cacheService);

        if (playerBound){
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            playbackService = null;
        }

        if (cacheBound){
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null){
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles player broadcasts. State changes apply only when they come from the podcast player
     * (type 2) and name the playlist's current item while that item is the shown episode. Any
     * other state broadcast resets the controls to "not playing". Position, track and error
     * broadcasts have their own checks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        (playlist != null && currentItem != null) &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())){
                    // Enum valueOf needs the extra to be an exact constant name; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlinking();

                        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;

                        cacheState = getCacheState(getCurrentFile(), cacheState);

                        setStatusText(cacheState);

                    }else if (state == AudioService.PlaybackState.Paused){

                        stopBlinking();

                        setStatusText(CacheItem.CacheState.PAUSED);

                    }else if (state == AudioService.PlaybackState.Stopped){
                        resetSeekBar();
                        startBlinking();

                        CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;

                        cacheState = getCacheState(getCurrentFile(), cacheState);

                        setStatusText(cacheState);

                    }else if (state == AudioService.PlaybackState.Preparing){
                        startBlinking();

                        if (playlist != null){
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isAvailable(item.uri))){
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a Playing state refreshes the go-to-current item.
                    if (state == AudioService.PlaybackState.Playing){
                        updateMenuItems();
                    }

                }else{
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }

            }else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)){
                // Positions are applied only for the shown file, and the cache stores each one so
                // the episode can resume there later.
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (isCurrentFile(file)){
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null){
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null){

                        cacheService.setProgress(file, position);
                    }
                }
            }else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // nothing to update for the now playing text
            }else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)){
                // Follows the player to a new track only while it plays this playlist, and only if
                // the index differs from the shown one.
                int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (position != trackIndex && isServicePlaylist()){
                    showTrack(position);
                }
            }else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)){
                // Errors are shown only while the player is bound.
                if (playbackService != null){
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports downloader progress, cancellation and errors for the shown file only; broadcasts for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){

                    long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows bytes of total and the bar is sized in
                    // TimeFormatter's progress units, hidden again once progress reaches the
                    // maximum. An unknown total (0) shows only the bytes so far.
                    if (totalBytes > 0){
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null){
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null){
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            boolean visible = (progress < max);
                            downloadProgress.setVisibility((visible) ? View.VISIBLE : View.GONE);
                        }
                    }else{
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshOptionsMenu();
                }

            }else
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            }else
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0){
                        // A message from the downloader is shown inside error_message; without
                        // one, the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }else{
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Loads the playlist if needed and shows the saved or requested episode; before the services
     * connect, showTrack's service-dependent steps skip and the connection callbacks repeat them.
     * Next it reads the play mode, binds both services, registers the three receivers and
     * refreshes the seek bar.
     */
    @Override
    public void onStart(){
        super.onStart();

        if (playlist == null){
            playlist = Podcast31229_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null){
            // A restored or earlier index wins over the intent's extra.
            if (this.trackIndex != -1){
                int trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }else{
                Intent intent = getIntent();
                if (intent != null){
                    int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if (trackIndex != -1){
                        showTrack(trackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerBound && !playerBindRequested){
            playerBindRequested = true;
            // The player is only bound with the START action here; startPlayerService is what
            // actually starts it for playback.
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested){
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after this activity
            // unbinds.
            this.startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }else if (cacheBound && cacheService != null){
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Podcast31229_cache.dat");
        }
        // Each receiver is created only if onStop has cleared it, so none is registered twice.
        if (audioReceiver == null){
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null){
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null){
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null){
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        refreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the backgrounds alone; the tint is always applied, and a -1
     * tint falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        if (color != -1){
            toolbarColor = color;
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null){
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null){
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tint);
    }

    /**
     * Re-finds the seek bar, then fills it from the live player when the service is prepared on
     * this episode, or else from the cache's saved position. It installs the drag listener and
     * sets the play/pause icons. Nothing happens until both the seek bar and the player service
     * exist.
     */
    private void refreshProgress(){
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && playbackService != null){
            boolean isServicePlaylist = (playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist()));
            boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;
            if (playbackService.isPrepared() && isCurrentTrack){
                int duration = playbackService.getDuration();
                // The player's duration in milliseconds replaces the seconds-based maximum set in
                // showTrack.
                seekBar.setMax(duration);
                int position = playbackService.getPosition();
                if (position > 0){
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }else{
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = playbackService.getDuration();
                setTotalTime((total > 0) ? TimeFormatter.formatMillis(total) : "0:00");
                if (playbackService.isPlaying()) {
                    // Starts progressUpdater's one-second loop only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }else{
                AudioItem currentItem = null;
                if (playlist != null){
                    currentItem = playlist.getItem(trackIndex);
                }
                // With no cache or item the slider goes to 0, but the time text is left as it was.
                if (cacheService != null && currentItem != null){
                    int position = cacheService.getProgress(currentItem.uri);
                    if (position > 0){
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }else{
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }else{
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. They seek the player when it is on this
                    // episode, and they always update the time text and save the position to the
                    // cache, so a seek made while not playing becomes the next resume point.
                    if (fromUser){
                        if (playbackService != null){
                            boolean isServicePlaylist = (playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist()));
                            boolean isCurrentTrack = isServicePlaylist && playbackService.currentTrackIndex == trackIndex;
                            if (isCurrentTrack){
                                playbackService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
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

            // isCurrentTrack is the value computed above, so the pause icon shows only while this
            // episode is the one playing.
            setPlayPauseVisible(playbackService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Checks each cache action in turn and returns after the first match; apart from LOADED, every
     * branch acts only when the broadcast's URI is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                // Only the two cache files this screen uses trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31229_cache.dat"))){
                    refreshOptionsMenu();
                }
                return;
            }

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    refreshOptionsMenu();
                }
                return;
            }

            // A finished or already-present download hides the bar, refreshes the menus and marks
            // the file DOWNLOADED in the cache.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    hideDownloadProgress();
                    refreshOptionsMenu();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // -1 marks "player not playing or paused on this episode". Then only the
                        // status is set and the saved position stays. Otherwise the player's
                        // current position is stored along with DOWNLOADED.
                        int currentProgress = -1;
                        if (isCurrentPlaying() && (playbackService.isPlaying() || playbackService.isPaused())){
                            currentProgress = playbackService.getPosition();
                        }
                        if (currentProgress != -1){
                            cacheService.setProgressAndStatus(fromUri, currentProgress, CacheItem.CacheState.DOWNLOADED);
                        }else{
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // Shows "deleted" right away, then after 4.5 seconds replaces it with PLAYING or
            // PAUSED from the player, or with the cache's state for the file, and refreshes the
            // menus.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)){
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // READY is only a starting value; with neither service bound, the
                                // text is left showing "deleted".
                                CacheItem.CacheState status = CacheItem.CacheState.READY;
                                if (playbackService != null){
                                    if (playbackService.isPlaying()){
                                        status = CacheItem.CacheState.PLAYING;
                                        setStatusText(status);
                                    }else if (playbackService.isPaused()){
                                        status = CacheItem.CacheState.PAUSED;
                                        setStatusText(status);
                                    }else if (cacheService != null){
                                        status = cacheService.getStatus(getCurrentFile());
                                        setStatusText(status);
                                    }
                                }else if (cacheService != null){
                                    status = cacheService.getStatus(getCurrentFile());
                                    setStatusText(status);

                                }
                                refreshOptionsMenu();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31229_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Mirrors the downloader's CANCELLED handling, without touching the progress bar.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    refreshOptionsMenu();
                }
                return;
            }

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())){
                    String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0){
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }else{
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    refreshOptionsMenu();
                }
                return;
            }

            // The cache reports a changed state by name; it is shown and the menus are refreshed.
            // As with the player state, valueOf throws on a name that is not a constant.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())){
                    String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                    if (statusName != null){
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        refreshOptionsMenu();
                    }
                }
                return;
            }
        }
    }
}
