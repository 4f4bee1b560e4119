/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. onStart binds this screen to an audio playback service and an audio cache service
 * and registers three local broadcast receivers; onStop unbinds and unregisters all of them, so
 * the service fields can be null at many points and most methods check them first. showTrack fills
 * the header for trackIndex, and then syncWithService and updateSeekBar match the play and pause
 * buttons, the status text and the seek bar to the service's state. After that, broadcasts from
 * the playback service, the cache service and the file downloader keep the screen current, but
 * only for the URI that getCurrentUri returns.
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

public class Podcast31250_Episode extends AndromoActivity {

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Static flag that gates the download, cancel and delete options-menu items in
     * onPrepareOptionsMenu, and the download context-menu entries. When it is false, those
     * options-menu items are hidden whatever the cache state.
     */
    private static boolean downloadsEnabled;

    /**
     * serviceBound becomes true only after onServiceConnected gets a non-null service.
     * audioBindPending is set before each bindService call, so onStart does not bind a second time
     * while a connection is still on its way. onStop clears both.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;

    /**
     * Same pair of flags as for the playback service, kept for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private ServiceConnection audioCacheConnection;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;

    /**
     * -1 means no lookup has been done yet; onCreate resolves it once through ResourceLookup.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is saved under
     * "Track" and used by getCurrentUri, so every URI check in the receivers depends on it.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Replaced in onStart from PodcastPreferences. The play button and context item 15 pass it to
     * playTrack, while item 14 always forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore that follows a delete broadcast.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private Playlist playlist;
    /**
     * The four fields are set in onCreateOptionsMenu and stay null until the menu exists, so every
     * method that updates menu visibility checks each one.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;

    private TextView statusText;
    /**
     * Flipped on each blink tick so that the current-time text alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private int toolbarColor;
    /**
     * Kept as the accent when applyAccentColor(-1) finds no toolbar theme attribute.
     */
    private int accentColor = 0xDFFFFFFF;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each tick applies the current flag and then flips it. Two ticks in a row hide and then show
     * timeCurrent, or the reverse. Nothing happens until setCurrentTime or a lookup has filled
     * timeCurrent.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Finds the seek bar lazily. onStop clears the field, so the view is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Polls once a second while the service plays. It reads the field rather than getSeekBar, so
     * clearing the field in onStop ends the loop on the next tick. It updates progress only when
     * the service is playing this screen's playlist at this screen's track index.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final SeekBar seekBar = Podcast31250_Episode.this.seekBar;

            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
                if (playingThisTrack) {
                    int progress = audioService.getPosition();
                    // A position of 0 or less resets the bar to the start and shows "0:00".
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The task posts itself again whenever the service is playing, even if another
                // track is playing, so polling continues until playback pauses or stops or the
                // seek bar field is cleared.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The cache service's status wins unless it is NONE or no cache service is bound. For example,
     * a downloaded file being played shows DOWNLOADED, while an uncached one falls back to the
     * given default such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    /**
     * An argument of -1 means the color is taken from the toolbar_theme attribute; if that
     * attribute resolves to 0, the current accent is kept. The accent is then applied to the play
     * and pause icons and to five text views. Any view missing from the layout is skipped.
     */
    private void applyAccentColor(int accentColor) {
        TextView textView;

        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Reads the color from a context themed with the toolbar theme, so the controls
                // match the toolbar rather than the activity theme.
                this.accentColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the accent only where the icon has pixels, so the icon keeps its shape
            // and transparency.
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        String[] parentClassNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31250_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared themeHelper for the "material" style.
        return themeHelper.isReachable(this, "material");
    }


    /**
     * Handles a new intent by adopting the playlist that Podcast31250_PlaylistManager currently
     * holds, if any, and showing the TRACK_INDEX extra. A missing extra reads as -1 and leaves the
     * episode on screen unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored so that later getIntent calls, for example in onStart, read this intent and
            // not the one that first started the activity.
            this.setIntent(intent);

            Playlist newPlaylist = Podcast31250_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    /**
     * Fills the screen for one playlist entry. It returns without changing anything when there is
     * no playlist or no item at that index, so trackIndex changes only to an index that holds an
     * item. After the text it updates status, download progress, seek position, duration and
     * menus, and then matches everything to the playback service.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist == null) {
            return;
        }

        final AudioItem track = this.playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = track.title;
        String description = track.description;

        // A parseable date is shown relative to now at minute granularity with abbreviated words;
        // a date DateParser cannot parse is shown as its raw string; no date hides the date row.
        boolean hasDate = track.date != null && track.date.length() > 0;
        String date = "";
        if (hasDate) {
            Date d = DateParser.parse(track.date);
            Date now = new Date();
            if (d != null) {
                date = android.text.format.DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = track.date;
            }
        }

        TextView textView = (TextView) this.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        String trackText = "";

        textView = (TextView) this.findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The shown number is 1-based. For example, trackIndex 2 in a 10-item playlist formats
            // x_of_y with 3 and 10.
            trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) this.findViewById(R.id.description_text);
        if (textView != null) {
            // A null description falls back to the no_description string, but an empty one is
            // shown as empty.
            textView.setText((description != null) ? description : this.getString(R.string.no_description));
        }

        String artist = "";

        TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Sets the status from the cache, and hides the download bar unless this file is
        // DOWNLOADING, so a bar left over from another episode does not stay on screen.
        this.updateStatusFor(track.uri);

        // Without a bound cache service, getCacheStatus returns NONE, so the download bar is
        // hidden.
        CacheItem.CacheState status = this.getCacheStatus(track.uri);
        if (status != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }

        // Only a positive stored position is applied; otherwise the seek bar keeps whatever it
        // showed before.
        this.restoreSeekPosition(track.uri);

        // Duration is in seconds and is multiplied by 1000 so the seek bar uses the same unit as
        // the positions passed to formatMillis. For example, 90 becomes a max of 90000. A duration
        // of 0 or less leaves the total time and the max unchanged.
        boolean showTime = track.duration > 0;
        if (showTime) {
            String totalTime = TimeFormatter.formatSeconds(track.duration);
            this.setTotalTime(totalTime);

            SeekBar seekBar = this.getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }

        // Menu visibility and the service sync run last because they depend on trackIndex and the
        // cached views set above.
        this.updateGotoMenuItem();

        this.updateMenuItems();

        this.syncWithService();

        this.getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeIndex)).append(")");
    }

    /**
     * Saves the cache state before unbinding, then releases both service connections and all three
     * receivers. Clearing statusText and seekBar makes the next start look the views up again and
     * ends the progressUpdater loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its state while the reference to it is still held; the
        // field is cleared just below.
        AudioCacheService.requestSave(this, this.audioCacheService);

        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.audioBindPending = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            unbindService(this.audioCacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // progressUpdater reads the seekBar field directly, so setting it to null here stops any
        // pending polling tick from updating the view.
        if (this.statusText != null) {
            this.statusText = null;
        }

        if (this.seekBar != null) {
            this.seekBar = null;
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's, with the track on screen.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Checks only that the playlist and the track index match, so it is also true while the
     * service is paused or stopped on this track.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Returns false when the cache service is unbound or the file is already QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, such as NONE, PAUSED or ERROR, allows a download.
     */
    private boolean canDownload(String file) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String file) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING. It drives the options-menu cancel item and context item 13,
     * while updateMenuItems uses isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A null or empty file never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(this.getCurrentUri());
    }

    private CacheItem.CacheState getCacheStatus(String file) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Every receiver requires a
     * non-empty URI before comparing, so an empty result never matches a broadcast.
     */
    private String getCurrentUri() {
        String uri = "";
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Adds the entry to group 0 with order 0, only if no item with that id exists yet. This keeps
     * each id unique even if the menu already holds it.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int id, int titleResource) {
        MenuItem menuItem = contextMenu.findItem(id);
        if (menuItem == null) {
            contextMenu.add(0, id, 0, titleResource);
        }
    }

    /**
     * The argument means "playing": true shows the pause button, hides the play button and makes a
     * click on the button container pause. False does the opposite. Buttons are looked up lazily,
     * and missing views are skipped.
     */
    private void setPlayPauseVisible(boolean playVisible) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playVisible ? pauseClickListener : playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches the four items whose visibility changes later. The share item is forced into the
     * toolbar with an icon when shareEnabled is set and is removed from the menu otherwise, and
     * the superclass overload finishes the setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, optionsMenu);

        this.gotoCurrentItem = optionsMenu.findItem(R.id.goto_current_track);
        this.downloadItem = optionsMenu.findItem(R.id.download);
        this.cancelDownloadItem = optionsMenu.findItem(R.id.cancel_download);
        this.deleteItem = optionsMenu.findItem(R.id.delete);

        if (this.shareEnabled) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    /**
     * Recomputes visibility every time the menu is prepared. Because supportInvalidateOptionsMenu
     * leads back here, these rules decide the final state even after updateMenuItems has changed
     * items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        if (this.gotoCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                boolean isCurrentTrack = currentTrackIndex == this.trackIndex;
                // "Go to current" appears only when the service holds this playlist, the playlist
                // has a current track and that track is not the one on screen.
                this.gotoCurrentItem.setVisible(isPlaying && currentTrackIndex != -1 && !isCurrentTrack);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }
        // Download is offered for a remote track that is not cached and not already queued,
        // downloading, downloaded or playing. Cancel is offered while it is queued or downloading.
        // Delete is offered once a remote track is cached.
        if (Podcast31250_Episode.downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentUri();
            AudioItem thisTrack = this.playlist.getItem(trackIndex);
            boolean needsDownload = thisTrack != null && thisTrack.isRemote() && !audioCacheService.isAvailable(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(needsDownload && this.canDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(needsDownload && this.isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(thisTrack != null && thisTrack.isRemote() && this.audioCacheService.isAvailable(currentFile));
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
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Builds "title (artist, album, date) uri" from whichever parts exist. For example,
            // title "Ep 1" with only album "B" gives "Ep 1 (B) " followed by the URI. A date that
            // DateParser cannot parse is left out.
            case R.id.share: {
                String shareText = "";
                // The window title is used as the text only when there is no playlist.
                String defaultText = this.getTitle().toString();

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += android.text.format.DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareText += title + " ";
                        shareText += audioItem.uri;
                    }
                    defaultText = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is wrapped in the listening_to format string and sent as
                // plain text to any app that handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, defaultText));
                startActivity(intent);
                return true;
            }
            // Jumps to the playlist's current track. Without one, or without a playlist, it shows
            // a toast and the screen stays as it is.
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        this.showTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // With the cache service bound, the download starts directly with autoplay off.
            // Otherwise the same request goes as a DOWNLOAD intent that starts AudioCacheService.
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback, so the item
            // does nothing while unbound.
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            // Seeks the service to 0 and stores 0 as the saved progress of the playlist's current
            // item. The seek bar on screen is reset only when the service is on this screen's
            // track.
            case R.id.rewind: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    SeekBar seekBar = this.getSeekBar();
                    if (seekBar != null && this.isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Stops through a STOP intent to AudioService, and only when the service holds this
            // playlist.
            case R.id.stop: {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses how to play the track on screen. A local file is played directly. A downloadable,
     * non-live remote track is played from the cache if it is there, streamed when playMode is
     * STREAM, and otherwise downloaded with autoplay. A live stream, or a remote track that cannot
     * be downloaded, does nothing here.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(this.trackIndex)) {
            // The playlist is handed to the bound service before the PLAY intent, so that the
            // TRACK_INDEX extra refers to this playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem current = playlist.getItem(this.trackIndex);
            if (current == null) {
                return;
            }
            if (current.isLocalFile()) {
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                // Playback resumes from wherever the seek bar shows, and that position is also
                // saved as the file's cache progress.
                int position = this.getSeekPosition();
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
                if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(current.uri, position);
                }
                this.updateStatusText(CacheItem.CacheState.PLAYING);
                this.startPlaybackService(intent);
            } else if (!current.isLiveStream() && current.isDownloadable()) {
                // Every remaining path needs the cache service, so without it the user sees a
                // toast and nothing plays.
                if (this.audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (this.audioCacheService.isAvailable(current.uri)) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekPosition();
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
                    this.audioCacheService.setProgress(current.uri, position);
                    // Shows STREAMING when the service is already streaming this same file, and
                    // PLAYING otherwise.
                    this.updateStatusText((this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    this.startPlaybackService(intent);
                } else {
                    if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                        int position = this.getSeekPosition();
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
                        this.audioCacheService.setProgress(current.uri, position);
                        // When streaming an uncached file, the status reads STREAMING unless the
                        // service is already playing this same file locally.
                        this.updateStatusText((this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        this.startPlaybackService(intent);
                    } else if (this.canDownload(current.uri)) {
                        String uri = current.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageWritable()) {
                                int position = this.getSeekPosition();
                                this.audioCacheService.setProgress(current.uri, position);
                                // The second argument asks for playback once the download
                                // finishes. A false result from download shows a toast.
                                if (!this.audioCacheService.download(uri, true)) {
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
     * Starts the service first so it keeps running after unbind, then binds if not yet bound. When
     * already bound, it refreshes the seek bar at once; otherwise onServiceConnected calls
     * updateSeekBar once the bind completes.
     */
    private void startPlaybackService(Intent intent) {
        this.startService(intent);
        if (!this.serviceBound) {
            this.audioBindPending = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Pauses through the activity; set on the pause button, and on the buttons container while
     * playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast31250_Episode.this.pausePlayback();
        }
    }

    /**
     * Pauses only when the service holds this playlist and its current track is the one on screen,
     * so a click on another episode's screen cannot pause it. The cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService == null || this.playlist == null) {
            return;
        }

        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            if (this.audioService.currentTrackIndex != this.trackIndex) {
                return;
            }

            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            this.startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        SeekBar seekBar = this.getSeekBar();
        if (seekBar != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Plays the track with the play mode from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast31250_Episode.this.playTrack(playMode);
            Podcast31250_Episode.this.getActivityTitleForAnalytics();
        }
    }

    private void resetProgress() {
        SeekBar seekBar = this.getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusMessage);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous
     * value.
     */
    private void updateStatusFor(String file) {
        if (this.audioCacheService != null) {
            this.updateStatusText(this.audioCacheService.getStatus(file));
        }
    }

    /**
     * Compares each item's current visibility with the wanted one and invalidates the menu only
     * when something changed, so that frequent broadcasts such as download progress do not rebuild
     * the menu each time. Unlike onPrepareOptionsMenu, it ignores downloadsEnabled and shows
     * cancel only while DOWNLOADING, but the invalidate runs onPrepareOptionsMenu, whose rules
     * win.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;

        if (this.audioCacheService != null && this.playlist != null) {
            String currentFile = this.getCurrentUri();
            AudioItem thisTrack = this.playlist.getItem(trackIndex);
            boolean needsDownload = thisTrack != null && thisTrack.isRemote() && !audioCacheService.isAvailable(currentFile);
            if (this.downloadItem != null) {
                boolean isVisible = this.downloadItem.isVisible();
                boolean shouldBeVisible = needsDownload && this.canDownload(currentFile);
                if (isVisible != shouldBeVisible) {
                    this.downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean isVisible = this.cancelDownloadItem.isVisible();
                boolean shouldBeVisible = needsDownload && this.isDownloading(currentFile);
                if (isVisible != shouldBeVisible) {
                    this.cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (this.deleteItem != null) {
                boolean isVisible = this.deleteItem.isVisible();
                boolean shouldBeVisible = thisTrack != null && thisTrack.isRemote() && this.audioCacheService.isAvailable(currentFile);
                if (isVisible != shouldBeVisible) {
                    this.deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the bar lazily and hides it; a layout without the bar is skipped.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a stored progress above 0 moves the seek bar and the current time. 0 or no cache
     * service leaves both as they were.
     */
    private void restoreSeekPosition(String file) {
        if (this.audioCacheService == null) {
            return;
        }
        int progress = this.audioCacheService.getProgress(file);
        if (progress > 0) {
            final SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setProgress(progress);
                String time = TimeFormatter.formatMillis(progress);
                this.setCurrentTime(time);
            }
        }
    }

    /**
     * Same rule as in onPrepareOptionsMenu, but it checks playlist.getCurrentIndex through
     * isCurrentTrack and invalidates only on a change.
     */
    private void updateGotoMenuItem() {
        if (this.gotoCurrentItem != null) {
            boolean isVisible = this.gotoCurrentItem.isVisible();
            boolean shouldBeVisible = this.audioService != null
                    && this.trackIndex != -1
                    && this.isPlayingCurrentPlaylist()
                    && !this.isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                this.gotoCurrentItem.setVisible(shouldBeVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(totalTime);
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(time);
        }
    }

    /**
     * Looks up the seek bar again on each call and returns early without a bound service. When the
     * service is prepared on this exact track, the bar shows live duration and position and starts
     * the one-second polling. Otherwise it shows the position stored in the cache. Finally, it
     * installs the drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }
        AudioItem current;
        boolean bound = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
        if (this.audioService.isPrepared() && bound) {
            // The max is set before the progress because a SeekBar clamps progress to its current
            // max.
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                String time = TimeFormatter.formatMillis(position);
                this.setCurrentTime(time);
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            int duration = this.audioService.getDuration();
            String totalTime;
            // A duration of 0 or less shows "0:00" as the total.
            if (duration > 0) {
                totalTime = TimeFormatter.formatMillis(duration);
            } else {
                totalTime = "0:00";
            }
            this.setTotalTime(totalTime);
            // progressUpdater is started only while the service is playing, so a paused track
            // shows a fixed position.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            if (this.playlist != null) {
                current = this.playlist.getItem(this.trackIndex);
            } else {
                current = null;
            }
            if (this.audioCacheService != null && current != null) {
                int progress = audioCacheService.getProgress(current.uri);
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    String time = TimeFormatter.formatMillis(progress);
                    this.setCurrentTime(time);
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item, the bar resets to 0 but the current-time
                // text is left as it was.
                this.seekBar.setProgress(0);
            }
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by this class, so polling
                // updates never turn into seeks. A drag seeks the service only when it is on this
                // track; otherwise the drag only records the position where the next play will
                // start.
                if (fromUser && audioService != null) {
                    boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (playingThisTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        };

        this.seekBar.setOnSeekBarChangeListener(listener);
        // The pause button shows only when the service is playing and its current track is the one
        // on screen.
        this.setPlayPauseVisible(this.audioService.isPlaying() && this.isCurrentTrackPlaying());
    }

    /**
     * Brings the screen in line with the bound service's state, using the same branches as the
     * STATE_CHANGED handler. The first setPlayPauseVisible uses isPlaying alone, which can be true
     * for another track; the Playing branch then corrects it through updateSeekBar.
     */
    private void syncWithService() {
        if (this.audioService == null) {
            return;
        }

        this.setPlayPauseVisible(this.audioService.isPlaying());

        AudioService.PlaybackState state = this.audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.startBlinking();
            CacheItem.CacheState status = this.resolveCacheState(this.getCurrentUri(), CacheItem.CacheState.PLAYING);
            this.updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            this.stopBlinking();
            this.updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.startBlinking();
            CacheItem.CacheState status = this.resolveCacheState(this.getCurrentUri(), CacheItem.CacheState.STOPPED);
            this.updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            this.startBlinking();
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem != null && audioItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isAvailable(audioItem.uri))) {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Starts the blink timer, so the current time flashes; used for the Paused state.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible. It does nothing until timeCurrent
     * has been looked up.
     */
    private void startBlinking() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids 11 to 19 are the entries onCreateContextMenu adds through addMenuItemIfAbsent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            // Streams even if the preferred play mode is something else.
            case 14: {
                this.playTrack(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                this.playTrack(this.playMode);
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service's current track is the one on screen.
            case 16: {
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }
                return true;
            }
            // Sends STOP only when the service holds this playlist.
            case 17: {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent stopIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }
                return true;
            }
            // Same rewind steps as the options-menu rewind item.
            case 18: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            this.audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    SeekBar seekBar = this.getSeekBar();
                    if (seekBar != null && this.isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Download without autoplay; the fallback intent carries the same URI and AUTOPLAY
            // false.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            // Download and play: a notification id from IdGenerator and a PendingIntent for this
            // playlist and track go with the request, directly when the cache service is bound, or
            // as the AUTOPLAY_INTENT extra with AUTOPLAY true otherwise. Nothing happens without a
            // playlist or an item.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(this.trackIndex);
                    if (track != null) {
                        int notificationId = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast31250.createPlayIntent(this, this.playlist, this.trackIndex, track.title, notificationId);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(this.getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Deletes the cached copy, directly or through a DELETE intent to AudioCacheService.
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", this.getCurrentUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode controls into the music_controls stub and wires the play, pause and
     * container views to click listeners and the context menu, so that a long press reaches
     * onCreateContextMenu. It then restores or reads the track to show, loads the ad and applies
     * the theme accent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast31250_activity_title);

        int layoutResource = R.layout.episode_controls;

        ViewStub v = (ViewStub) this.findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(layoutResource);
            // With NO_ID, the inflated layout keeps the root id from its own layout file.
            v.setInflatedId(View.NO_ID);
            View inflatedView = v.inflate();
            if (inflatedView == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // The theme index is looked up once per instance; -1 marks it as not yet looked up.
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31250");
        }

        // After a restart, trackIndex comes back from the "Track" key saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast31250_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Makes the volume keys change the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the accent from the toolbar theme. onToolbarSwatchReady may later replace it
        // with a palette color.
        this.applyAccentColor(-1);

    }

    /**
     * A panel color of -1 means none is available, so the backgrounds stay as they are. The accent
     * is applied either way, and -1 there again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int panelColor, int accentColor) {
        if (panelColor != -1) {
            this.toolbarColor = panelColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyAccentColor(accentColor);
    }

    /**
     * Builds the long-press menu from the cache and playback state. For a remote track that is not
     * yet cached, it offers download, cancel and stream; for a local or cached track, it offers
     * play. Pause and stop appear only for the track the service is on. Rewind and delete are
     * added last. Nothing is added without a cache service or a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem thisTrack = playlist.getItem(trackIndex);
            if (thisTrack != null && thisTrack.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
                // Download entries also need downloadsEnabled. Cancel, by contrast, appears
                // whenever the file is queued or downloading.
                if (Podcast31250_Episode.downloadsEnabled && this.canDownload(this.getCurrentUri())) {
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (this.audioCacheService != null) {
                    CacheItem.CacheState status = this.audioCacheService.getStatus(this.getCurrentUri());
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is false when the service is null, so the short-circuit
                // keeps isPlaying from being called without a service.
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    Podcast31250_Episode.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the condition holds and play
                // is always offered without calling isPlaying.
                if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        Podcast31250_Episode.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        Podcast31250_Episode.addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        Podcast31250_Episode.addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        Podcast31250_Episode.addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar shows a position above 0. After onStop the
            // field is null, so it stays hidden until the bar is looked up again.
            boolean hasPosition = this.seekBar != null && this.seekBar.getProgress() > 0;
            if (hasPosition) {
                Podcast31250_Episode.addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the cache holds this file, whether local or remote.
            if (this.audioCacheService.isAvailable(this.getCurrentUri())) {
                Podcast31250_Episode.addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishes explicitly before the default handling, so the screen closes rather than taking any
     * other back behavior.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * Saves trackIndex, which onCreate reads back from the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Picks the playlist and track to show, reads the play-mode preference, binds both services,
     * registers the three receivers and refreshes the seek bar. The connection callbacks run
     * later, so the service-dependent work is done again inside them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An existing playlist is kept; only a missing one is taken from
        // Podcast31250_PlaylistManager.
        if (this.playlist == null) {
            this.playlist = Podcast31250_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                int trackIndex = this.trackIndex;
                this.showTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already binding. The pending flag blocks a second bind
        // from a quick stop and start.
        if (!this.serviceBound && !this.audioBindPending) {
            this.audioBindPending = true;
            this.audioConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName classname, IBinder service) {
                    // The binder hands over the service through a reference; if that yields null,
                    // the screen stays unbound and serviceBound remains false.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    if (audioService == null) return;
                    serviceBound = true;
                    updateSeekBar();
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service is given this playlist and player type 2, the same
                        // value the STATE_CHANGED handler checks.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        } else {
                            if (!playlist.isSamePlaylist(servicePlaylist)) {
                                // A different playlist replaces the service's own only when that
                                // one is not preparing, playing or paused, so switching screens
                                // does not cut off other playback.
                                if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                }
                            } else {
                                // For the same playlist, the service's instance is used, so that
                                // getCurrentIndex reflects what the service is playing.
                                playlist = servicePlaylist;
                            }
                        }
                        supportInvalidateOptionsMenu();
                        // Paused on this very track when the screen opens: the current time starts
                        // flashing, as in the Paused handler.
                        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    } else {
                        // The screen was opened with no playlist of its own. Adopt the service's
                        // playlist only if it was started by this player type and belongs to this
                        // activity, matched by exact class name or by classNameFragment. Then show its
                        // current track.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                            String className = Podcast31250_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
                // Clears the service but leaves audioBindPending as it was.
                public void onServiceDisconnected(ComponentName classname) {
                    serviceBound = false;
                    audioService = null;
                }
            };
            Intent startIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Starting the cache service before binding keeps it alive after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            this.audioCacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName classname, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    if (audioCacheService != null) {
                        // The shared cache is selected first, then the entries from this podcast's
                        // own cache file are merged in.
                        audioCacheService.selectCache("audio_cache.dat");
                        audioCacheService.requestMerge("Podcast31250_cache.dat");

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                updateStatusFor(audioItem.uri);
                                boolean thisIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                                // The stored position is restored only when the service is not on
                                // this track, so a live playback position is not overwritten by an
                                // older saved value.
                                if (audioService == null || !thisIsPlaying) {
                                    restoreSeekPosition(audioItem.uri);
                                }
                            }
                            Podcast31250_Episode.this.updateMenuItems();
                        }
                    }
                }
                @Override
                public void onServiceDisconnected(ComponentName classname) {
                    cacheBound = false;
                    audioCacheService = null;
                }
            };
            Intent cacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31250_cache.dat");
            }
        }

        // Receivers are created only when missing, since onStop sets each to null after
        // unregistering it. All three listen through the local broadcast manager, so only this
        // app's broadcasts arrive.
        if (this.audioReceiver == null) {
            final IntentFilter serviceIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, serviceIntentFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderIntentFilter);
            }
        }

        if (this.audioCacheReceiver == null) {
            final IntentFilter cacheIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheIntentFilter);
            }
        }

        // Usually returns early because the services have not connected yet; onServiceConnected
        // calls updateSeekBar again.
        this.updateSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to playback-service broadcasts. State changes apply only to this screen's track;
     * position updates only to this screen's URI. A track change is followed only when the service
     * holds this playlist, and an error shows only while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int extra2 = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem current = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
                // The state is applied only for player type 2, with the playlist's current index
                // on this screen's track, and with a current item that matches the playlist's
                // current item. Any other broadcast takes the reset branch.
                if (extra2 == 2 && playlist != null && current != null && playlist.getCurrentIndex() == trackIndex && current.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant; any other value throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    final Podcast31250_Episode audioEpisodeActivity = Podcast31250_Episode.this;
                    audioEpisodeActivity.setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        audioEpisodeActivity.updateSeekBar();
                        audioEpisodeActivity.startBlinking();
                        CacheItem.CacheState status = audioEpisodeActivity.resolveCacheState(audioEpisodeActivity.getCurrentUri(), CacheItem.CacheState.PLAYING);
                        audioEpisodeActivity.updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        audioEpisodeActivity.stopBlinking();
                        audioEpisodeActivity.updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        audioEpisodeActivity.resetProgress();
                        audioEpisodeActivity.startBlinking();
                        CacheItem.CacheState status = audioEpisodeActivity.resolveCacheState(audioEpisodeActivity.getCurrentUri(), CacheItem.CacheState.STOPPED);
                        audioEpisodeActivity.updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        audioEpisodeActivity.startBlinking();
                        if (audioEpisodeActivity.playlist != null) {
                            AudioItem audioItem = audioEpisodeActivity.playlist.getItem(audioEpisodeActivity.trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioEpisodeActivity.audioCacheService == null || !audioEpisodeActivity.audioCacheService.isAvailable(audioItem.uri))) {
                                audioEpisodeActivity.setStatusMessage(audioEpisodeActivity.getString(R.string.buffering));
                            }
                        }
                    }
                    // After the branches, a Playing state also refreshes the "go to current" item.
                    state = AudioService.PlaybackState.valueOf(extra);
                    if (state == AudioService.PlaybackState.Playing) {
                        audioEpisodeActivity.updateGotoMenuItem();
                    }
                } else {
                    // A state for another player, playlist or track puts this screen back to a
                    // stopped look: position at zero, play button shown, time steady.
                    Podcast31250_Episode.this.resetProgress();
                    Podcast31250_Episode.this.setPlayPauseVisible(false);
                    Podcast31250_Episode.this.startBlinking();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and saves the position only when the broadcast's file is the
                // one on screen. A missing position reads as 0.
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (Podcast31250_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = Podcast31250_Episode.this.getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatMillis(position);
                        Podcast31250_Episode.this.setCurrentTime(time);
                    }
                    if (Podcast31250_Episode.this.audioCacheService != null)
                        Podcast31250_Episode.this.audioCacheService.setProgress(file, position);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text on this screen.
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track: the screen follows it only when the service
                // holds this playlist. A missing index reads as -1, and showTrack then returns
                // without changes.
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast31250_Episode.this.trackIndex && Podcast31250_Episode.this.isPlayingCurrentPlaylist()) {
                    Podcast31250_Episode.this.showTrack(trackIndex);
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (Podcast31250_Episode.this.audioService != null) {
                    Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI or file equals getCurrentUri, and then updates the status line and the menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (cacheFileName != null) {
                    // Only the two cache files this screen selects and merges trigger a menu
                    // refresh.
                    if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast31250_cache.dat")) {
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        Podcast31250_Episode.this.hideDownloadProgress();
                        Podcast31250_Episode.this.updateMenuItems();
                        Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        if (Podcast31250_Episode.this.audioCacheService != null && Podcast31250_Episode.this.playlist != null) {
                            // A value of -1 means no service plays this track. Then only the status
                            // is stored, and the saved position is left as it is.
                            int service_position = -1;
                            // When the service is on this track, its current position is saved
                            // with the status, so playback from the new local copy can resume
                            // there.
                            if (Podcast31250_Episode.this.isCurrentTrackPlaying()) {
                                service_position = Podcast31250_Episode.this.audioService.getPosition();
                            }
                            if (service_position != -1) {
                                Podcast31250_Episode.this.audioCacheService.setProgressAndStatus(uri, service_position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                Podcast31250_Episode.this.audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }

                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a "deleted" message and a toast at once. After 4500 ms, the normal status
                // comes back: PLAYING or PAUSED from the service if one is bound, otherwise the
                // cache status, followed by a menu refresh.
                final String message = context.getString(R.string.status_deleted);
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        Podcast31250_Episode.this.setStatusMessage(message);
                        if (Podcast31250_Episode.this.handler != null) {
                            Podcast31250_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Podcast31250_Episode.this.audioService != null) {
                                        if (Podcast31250_Episode.this.audioService.isPlaying()) {
                                            Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (Podcast31250_Episode.this.audioService.isPaused()) {
                                            Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (Podcast31250_Episode.this.audioCacheService != null) {
                                                Podcast31250_Episode.this.updateStatusText(Podcast31250_Episode.this.audioCacheService.getStatus(Podcast31250_Episode.this.getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (Podcast31250_Episode.this.audioCacheService != null) {
                                            Podcast31250_Episode.this.updateStatusText(Podcast31250_Episode.this.audioCacheService.getStatus(Podcast31250_Episode.this.getCurrentUri()));
                                        }
                                    }
                                    Podcast31250_Episode.this.updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast31250_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown inside the
                        // error_message format; otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Podcast31250_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
                        if (status != null) {
                            // valueOf needs STATUS to be the exact name of a CacheState constant;
                            // a null status is skipped, but any other unknown value throws.
                            CacheItem.CacheState stat = CacheItem.CacheState.valueOf(status);
                            Podcast31250_Episode.this.updateStatusText(stat);
                            Podcast31250_Episode.this.updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Reacts to file-downloader broadcasts for the URI on screen. Progress updates the status text
     * and download bar; a cancel or error resets them; each one refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
                        // With a known total length, the status shows "x of y" and the bar is
                        // scaled with toProgressUnits. A length of 0 or less shows only the bytes
                        // so far and leaves the bar untouched.
                        if (contentLength > 0) {
                            String message = TimeFormatter.formatProgress(context, progressBytes, contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
                            Podcast31250_Episode.this.setStatusMessage(message);
                            int downloadProgress = TimeFormatter.toProgressUnits(progressBytes);
                            int contentLengthSecs = TimeFormatter.toProgressUnits(contentLength);

                            if (Podcast31250_Episode.this.downloadProgress == null) {
                                Podcast31250_Episode.this.downloadProgress = (ProgressBar) Podcast31250_Episode.this.findViewById(R.id.download_progress);
                            }
                            ProgressBar progressBar = Podcast31250_Episode.this.downloadProgress;
                            if (progressBar != null) {
                                progressBar.setMax(contentLengthSecs);
                                progressBar.setProgress(downloadProgress);
                                // The bar stays visible while progress is below its max and hides
                                // once both are equal, which happens when the last progress
                                // broadcast reports the full length.
                                progressBar.setVisibility((downloadProgress < contentLengthSecs) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            Podcast31250_Episode.this.setStatusMessage(message);
                        }
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                        Podcast31250_Episode.this.hideDownloadProgress();
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            } else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast31250_Episode.this.getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Podcast31250_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast31250_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        Podcast31250_Episode.this.hideDownloadProgress();
                        Podcast31250_Episode.this.updateMenuItems();
                    }
                }
                return;
            }
        }
    }
}
