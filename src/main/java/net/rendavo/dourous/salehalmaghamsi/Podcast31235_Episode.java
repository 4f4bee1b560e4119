/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, cancel,
 * delete or share it through two bound services: AudioService for playback and AudioCacheService
 * for cached downloads and saved positions. onCreate inflates the controls and picks a track index
 * from saved state. onStart loads the playlist, binds both services and registers three local
 * broadcast receivers. The two ServiceConnection callbacks then match the activity's playlist with
 * the service's. onStop saves the cache, unbinds and unregisters. Between those calls the
 * receivers, click listeners and menus all work on the shared fields playlist and trackIndex, the
 * two service references, and lazily cached view references.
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
 * Provide the UI for displaying the selected episode from the structure
 */
public class Podcast31235_Episode
        extends AndromoActivity
{
    /**
     * Flag enabling the download menu options
     */

    private static boolean downloadEnabled;


    /**
     * Helper used to check whether the parent activity is reachable
     */

    private static ParentChecker parentChecker = new ParentChecker();


    /**
     * Audio service instance
     */

    private AudioService audioService;


    /**
     * Flag for audio service binding
     */

    private boolean audioServiceBinding;


    /**
     * Flag for connected audio service
     */

    private boolean audioServiceConnected;


    /**
     * AudioServiceReceiver instance
     */

    private AudioServiceReceiver audioServiceReceiver;


    /**
     * Flag for audio cache service binding
     */

    private boolean audioCacheBinding;


    /**
     * Flag for connected audio cache service
     */

    private boolean audioCacheConnected;


    /**
     * AudioCacheService instance
     */

    private AudioCacheService audioCacheService;


    /**
     * AudioCacheServiceReceiver instance
     */

    private AudioCacheServiceReceiver audioCacheReceiver;


    /**
     * FileDownloaderReceiver instance
     */

    private FileDownloaderReceiver fileDownloaderReceiver;


    /**
     * Text status view
     */

    private TextView statusView;


    /**
     * Position seekbar
     */

    private SeekBar seekBar;


    /**
     * Current playback play position view
     */

    private TextView currentTimeView;


    /**
     * Play button
     */

    private ImageButton playButton;


    /**
     * Pause button
     */

    private ImageButton pauseButton;


    /**
     * Current track total playback time view
     */

    private TextView totalTimeView;


    /**
     * Download progress
     */

    private ProgressBar downloadProgress;


    /**
     * buttons layout view
     */

    private View buttonsView;


    /**
     * Currently loaded playlist
     */

    private Playlist playlist;


    /**
     * Resource id of the source podcast activity
     */

    int sourceId = -1;


    /**
     * Current track index to display
     */

    private int trackIndex = -1;


    /**
     * Local broadcast manager
     */

    private LocalBroadcastManager broadcastManager;


    /**
     * Options menu item for download
     */

    private MenuItem downloadItem;


    /**
     * Options menu item for delete
     */

    private MenuItem deleteItem;


    /**
     * Options menu item for canceling downloads
     */

    private MenuItem cancelDownloadItem;


    /**
     * Options menu item for going to the current playing track
     */

    private MenuItem gotoItem;


    /**
     * Share item visible flag
     */

    private boolean shareEnabled = false;


    /**
     * Play mode
     */

    private PlayMode playMode = PlayMode.STREAM;


    /**
     * Flag for showing the current playback time while blinking
     */

    private boolean titleVisible;


    /**
     * Handler for delayed status updates
     */

    private final Handler handler = new Handler();


    /**
     * Text color
     */

    private int textColor = -536870913;


    /**
     * Toolbar color
     */

    private int toolbarColor;


    /**
     * Resolve the cache state.
     *
     * @param uri     The file uri
     * @param current The current file state
     */

    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState current)
    {
        // Starts at NONE so that, when the cache service is not bound, the test below falls
        // through and the caller's fallback is returned.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(uri);
        }

        // The cache state takes priority over the playback-derived fallback unless the cache has
        // no entry. For example, a track that is playing while its download runs shows
        // DOWNLOADING, while an uncached track passed PLAYING by syncPlaybackState shows PLAYING.
        if (state == CacheItem.CacheState.NONE)
        {
            state = current;
        }

        return (state);
    }


    /**
     * Set the activity color scheme.
     *
     * @param textColor The primary text color to apply, or -1 to use the toolbar theme
     */

    private void applyColors(int textColor)
    {
        // A value of -1 means no explicit color was supplied, so the color is resolved from the
        // toolbar theme attribute. If that attribute resolves to 0, the field keeps its current
        // value: its initial value on the first call, or a color applied earlier.
        if (textColor == -1)
        {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                // The themed context id returned here is what resolveColor turns into the text
                // color used for every view below.
                int id = ThemeUtils.createThemedContext(this, attr);

                this.textColor = ThemeUtils.resolveColor(id);
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // SRC_IN keeps only the shape of the icon and paints it entirely in the text color, so the
        // play and pause icons match the tinted text views.
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null)
        {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null)
        {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // findViewById returns null when an id is not in the current view hierarchy, so every
        // lookup is guarded and a missing view is simply skipped.
        TextView view = (TextView) findViewById(R.id.time_current);

        if (view != null)
        {
            view.setTextColor(this.textColor);
        }


        view = (TextView) findViewById(R.id.status_text);

        if (view != null)
        {
            view.setTextColor(this.textColor);
        }

        view = (TextView) findViewById(R.id.time_total);

        if (view != null)
        {
            view.setTextColor(this.textColor);
        }


        view = (TextView) findViewById(R.id.track_text);

        if (view != null)
        {
            view.setTextColor(this.textColor);
        }


        view = (TextView) findViewById(R.id.date_text);

        if (view != null)
        {
            view.setTextColor(this.textColor);
        }
    }


    /**
     * Get the SeekBar.
     *
     * @return Returns the SeekBar instance, or null if none
     */

    private SeekBar getSeekBar()
    {
        // Cached lookup shared by many helpers. onStop sets the field back to null, so the first
        // call after a restart finds the view again.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return (seekBar);
    }


    /**
     * Start the AudioService service
     *
     * @param intent The intent to send to the AudioService service
     */

    private void startAudioService(Intent intent)
    {
        // The service is started as well as bound, so under Android's service rules it keeps
        // running after this activity unbinds in onStop. If it is already connected, no new
        // binding is made and only the seekbar is refreshed for the new track.
        startService(intent);

        if (!audioServiceConnected)
        {
            // Set before bindService so that onStart does not bind a second time while this
            // connection is still pending.
            audioServiceBinding = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Setup the seekbar

            setupSeekBar();
        }
    }


    /**
     * Adds a context menu item to the context menu if it doesn't already exist.  Used by onCreateContextMenu().
     *
     * @param menu    The context menu to add the item to
     * @param id      The menu item id
     * @param titleId The menu title resource id
     */

    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        // Skips ids the menu already holds, so each id appears once even when the superclass or
        // another branch has added it.
        MenuItem item = menu.findItem(id);

        if (item == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }


    /**
     * Show cache status on the screen
     *
     * @param state The CacheState to display
     */

    private void showCacheStatus(CacheItem.CacheState state)
    {
        // Shares the cached statusView field with setStatusText. onStop clears the field so it is
        // looked up again after a restart.
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            String status = "";

            // STOPPED and READY clear the status line to an empty string. Every other state shows
            // its own label, for example DOWNLOADING or PAUSED.
            switch (state)
            {
                case STOPPED:
                case READY:
                    break;

                default:
                    status = state.getLabel(this);
                    break;
            }

            statusView.setText(status);
        }
    }


    /**
     * Check if we can initiate a download on the indicated file
     *
     * @param uri The file URI to attempt to download
     */

    private boolean canDownload(String uri)
    {
        // Returns false while the cache service is unbound, which keeps the download options
        // hidden. Once bound, any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows
        // a download, for example NONE, CANCELLED or ERROR.
        boolean enabled = false;
        CacheItem.CacheState state;

        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(uri);

            if (state != CacheItem.CacheState.QUEUED &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING)
            {
                enabled = true;
            }
        }

        return (enabled);
    }


    /**
     * Display the selected track
     *
     * @param trackIndexSelected Index of track to display
     */

    private void showTrack(int trackIndexSelected)
    {
        // With no playlist, or an index for which getItem returns null, nothing changes and
        // trackIndex keeps its previous value.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndexSelected);

            if (item != null)
            {
                String      title       = item.title;
                String      description = item.description;
                String      date        = "";
                TextView    view;

                // Stored before the views are filled because getCurrentUri, updateMenuItems,
                // updateGotoItem and syncPlaybackState all read this field rather than the
                // parameter.
                trackIndex = trackIndexSelected;

                // A date DateParser can read is shown relative to now at minute resolution with
                // abbreviated units. An unparseable date string is shown as it stands, and an
                // empty or null date hides the date view.
                if (item.date != null && item.date.length() > 0)
                {
                    Date pubDate = DateParser.parse(item.date);
                    Date now     = new Date();

                    if (pubDate != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }


                // Set the fields

                view = (TextView) findViewById(R.id.title_text);

                if (view != null)
                {
                    view.setText(title);
                }


                view = (TextView) findViewById(R.id.track_text);

                // The position text is 1-based: index 0 in a five-item playlist passes 1 and 5 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null)
                {
                    String desc = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (view != null)
                    {
                        view.setText(desc);

                        view.setVisibility(View.VISIBLE);
                    }
                }
                else if (view != null)
                {
                    view.setVisibility(View.GONE);
                }


                view = (TextView) findViewById(R.id.date_text);

                // The date view is hidden rather than left blank when no date text was produced.
                if (date != null && date.length() > 0)
                {
                    if (view != null)
                    {
                        view.setText(date);

                        view.setVisibility(View.VISIBLE);
                    }
                }
                else if (view != null)
                {
                    view.setVisibility(View.GONE);
                }


                view = (TextView) findViewById(R.id.description_text);

                if (view != null)
                {
                    // A null description is replaced by the no_description string so the view
                    // never shows stale text from a previous track.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }

                    view.setText(description);
                }


                // artist is initialised empty and not assigned again, so the else branch below
                // runs and the artist heading, divider line and text are all hidden.
                String              artist   = "";
                TextView            label    = (TextView) findViewById(R.id.artist_heading);
                View                line     = findViewById(R.id.artist_line);
                TextView            text     = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(artist);

                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                // Update any cache status

                updateCacheStatus(item.uri);

                // The download progress bar stays visible only when the newly shown track is the
                // one currently downloading. The PROGRESS broadcast shows it again while a
                // download runs.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Restore the progress position

                restoreProgress(item.uri);

                // Set the seekbar

                if (item.duration > 0)
                {
                    // item.duration is in seconds, while the seekbar works in milliseconds to
                    // match the service positions. For example, a duration of 90 gives a label
                    // from formatSeconds(90) and a maximum of 90000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Brings the go-to item, the download menu items and the play/pause state into
                // line with the newly shown track.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                String name = getActivityTitleForAnalytics();
                String id = ResourceLookup.getName(this, sourceId);

                name = "Podcast (" + id + ")";
           }
        }
    }


    /**
     * Set cache status on the screen
     *
     * @param status status text to display
     */

    private void setStatusText(String status)
    {
        // Writes free text such as the buffering or download-progress messages into the same view
        // that showCacheStatus uses.
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            statusView.setText(status);
        }
    }


    /**
     * Determine whether we're currently playing the same playlist we've got loaded
     *
     * @return Returns true if the playlist is the same, false otherwise
     */

    private boolean isPlayingThisPlaylist()
    {
        // Returns false when the service is unbound or no playlist is loaded. Otherwise the answer
        // comes from Playlist.isSamePlaylist and is not tied to a track.
        boolean isPlaying = false;

        if (audioService != null && playlist != null)
        {
            Playlist    activePlaylist = audioService.getPlaylist();

            isPlaying = playlist.isSamePlaylist(activePlaylist);
        }

        return(isPlaying);
    }


    /**
     * Determine if the track is the currently played track
     * based on the playlist index which we're viewing.
     *
     * @return Returns true if the track is playing, false otherwise
     */

    private boolean isCurrentTrack()
    {
        // Compares the displayed index with the playlist's own current index and does not consult
        // the service, unlike isCurrentTrackPlaying.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }


    /**
     * Determine whether the supplied uri is waiting to be downloaded or is being downloaded
     *
     * @param uri The uri to check
     *
     * @return Returns true if the uri is either queued or being downloaded, false otherwise
     */

    private boolean isQueuedOrDownloading(String uri)
    {
        // Used for the cancel-download options, so a download that is only queued can also be
        // cancelled. Returns false while the cache service is unbound.
        boolean queued = false;

        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);

            queued = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }

        return(queued);
    }


    /**
     * Determine whether the supplied uri is being downloaded
     *
     * @param uri The uri to check
     *
     * @return Returns true if the uri is being downloaded, false otherwise
     */

    private boolean isDownloading(String uri)
    {
        boolean downloading = false;

        if (audioCacheService != null)
        {
            // Only the DOWNLOADING state counts here, so a QUEUED file returns false.
            downloading = (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        }

        return(downloading);
    }


    /**
     * Determine if the track is the currently played track
     * based on the playlist index and the audio service
     * index position.
     *
     * @return Returns true if the track is playing, false otherwise
     */

    private boolean isCurrentTrackPlaying()
    {
        // True when the service holds this playlist and is positioned on the displayed index,
        // whether it is playing, paused or stopped. Callers check isPlaying or isPaused
        // separately.
        boolean isCurrent = false;

        if (audioService != null && playlist != null)
        {
            Playlist    activePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(activePlaylist) && audioService.currentTrackIndex == trackIndex)
            {
                isCurrent = true;
            }
        }

        return(isCurrent);
    }


    /**
     * Determine if the supplied uri is the currently loaded uri
     *
     * @return Returns true if the uri is currently loaded, false otherwise
     */

    private boolean isCurrentFile(String uri)
    {
        // getCurrentUri returns an empty string when no track is shown, so the length test stops
        // an empty or null uri from ever matching.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }


    /**
     * Get the cache state for the indicated uri
     *
     * @param uri The uri to check
     *
     * @return Returns the cache state of this uri
     */

    private CacheItem.CacheState getCacheState(String uri)
    {
        // Returns NONE whenever the cache service is unbound, so callers treat "no service" and
        // "no entry" alike.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(uri);
        }

        return(state);
    }


    /**
     * Pause the player if the current track is the one being played
     */

    private void pausePlayback()
    {
        // The pause only happens when the service is on this playlist and this track. A pause tap
        // while another track plays does nothing.
        if (audioService != null && playlist != null)
        {
            boolean playing = false;
            Playlist activePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(activePlaylist) && audioService.currentTrackIndex == trackIndex)
            {
                playing = true;
            }

            if (playing)
            {
                if (audioCacheService != null)
                {
                    // The cache state is set to PAUSED before the PAUSE request reaches the
                    // service, so the cache entry for the displayed uri shows the pause at once.
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                // An explicit intent addressed to AudioService. startService delivers the action
                // to the running service without binding.
                Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
        }
    }


    /**
     * Get the current seek position
     *
     * @return Returns the current seek position
     */

    private int getSeekPosition()
    {
        // Returns 0 when the seekbar is absent. The value is in milliseconds and is used as the
        // resume position when playback starts.
        int seekPosition = 0;

        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }

        return(seekPosition);
    }


    /**
     * Show the cache status of the specified uri
     *
     * @param status The uri whose cache status is shown
     */

    private void updateCacheStatus(final String status)
    {
        // The parameter holds a uri despite its name. Nothing is shown while the cache service is
        // unbound, so the previous status text stays.
        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(status);

            showCacheStatus(state);
        }
    }


    /**
     * Hide the download progress bar
     */

    private void hideDownloadProgress()
    {
        // Looks the bar up lazily and caches it in downloadProgress, the same field the PROGRESS
        // broadcast fills in.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Get the uri of the displayed track
     *
     * @return Returns the uri or an empty string if not found
     */

    private String getCurrentUri()
    {
        // Returns an empty string when no playlist is loaded or trackIndex does not map to an
        // item, for example -1 before a track has been chosen.
        String uri = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                uri = item.uri;
            }
        }

        return(uri);
    }


    /**
     * Restore the seekbar position based on the indicated uri.
     *
     * @param uri The file whose position should be checked
     */

    private void restoreProgress(String uri)
    {
        // Only a positive saved position is applied. A stored 0, or no stored position, leaves the
        // seekbar and time label as they were.
        if (audioCacheService != null)
        {
            int seekPosition = audioCacheService.getProgress(uri);

            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);

                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }


    /**
     * Show/hide the go to the playing track menu item
     */

    private void updateGotoItem()
    {
        // The item is shown only when the service is bound, a track is displayed, the service
        // holds this playlist, and the playlist's current index differs from the displayed one.
        // That is exactly when jumping to the playing track would change the view.
        if (gotoItem != null)
        {
            boolean     visible = gotoItem.isVisible();

            boolean     goTo    = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack());

            // The menu is invalidated only when visibility actually changes. onPrepareOptionsMenu
            // then recomputes the item from the same inputs.
            if (visible != goTo)
            {
                gotoItem.setVisible(goTo);

                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Set the total playback time.
     *
     * @param time The time to display
     */

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }


    /**
     * Update the options menu with the download details
     */

    private void updateMenuItems()
    {
        // Changes from all three items are collected and the menu is invalidated at most once at
        // the end.
        boolean     invalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String      uri                 = getCurrentUri();
            boolean     showDownloadItem    = false;
            boolean     showDelete          = false;
            AudioItem   item                = playlist.getItem(trackIndex);

            // A download is offered only for downloadable items that the cache does not already
            // hold. canDownload then also rules out states such as QUEUED or DOWNLOADING.
            if (item != null && item.isDownloadable())
            {
                if (!audioCacheService.isAvailable(uri))
                {
                    showDownloadItem = true;
                }
            }

            if (downloadItem != null)
            {
                boolean     visible         = downloadItem.isVisible();
                boolean     visible2        = false;

                if (showDownloadItem && canDownload(uri))
                {
                    visible2 = true;
                }

                if (visible != visible2)
                {
                    downloadItem.setVisible(visible2);

                    invalidate = true;
                }
            }


            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean visible2 = false;

                // Here only a DOWNLOADING file shows the cancel item. onPrepareOptionsMenu also
                // shows it for QUEUED files when it rebuilds the menu.
                if (showDownloadItem && isDownloading(uri))
                {
                    visible2 = true;
                }

                if (visible != visible2)
                {
                    cancelDownloadItem.setVisible(visible2);

                    invalidate = true;
                }
            }


            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();

                // Delete is offered only for a downloadable item that is already available in the
                // cache.
                if (item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentUri()))
                {
                    showDelete = true;
                }

                if (visible != showDelete)
                {
                    deleteItem.setVisible(showDelete);

                    invalidate = true;
                }
            }
        }
        else
        {
            // When the cache service or the playlist is missing, every download-related item that
            // is currently visible is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);

                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);

                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);

                invalidate = true;
            }
        }

        // Invalidating makes the framework call onPrepareOptionsMenu, which sets the final
        // visibility of these items again.
        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Set the current playback time.
     *
     * @param time The time to display
     */

    private void setCurrentTime(String time)
    {
        // Lazy lookup cached in currentTimeView. The blink timer and stopBlinking also depend on
        // this field being filled.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }


    /**
     * Logic to set the visibility and behaviour of the play/pause button.
     * Assumes the playback is paused/stopped until determined otherwise.
     */

    private void syncPlaybackState()
    {
        // Does nothing while the service is unbound. The branches below match the STATE_CHANGED
        // handling in AudioServiceReceiver, but the state is polled from the service here.
        if (audioService != null)
        {
            // The buttons follow the service's overall playing flag, not whether the displayed
            // track is the one that is playing.
            boolean playing = audioService.isPlaying();

            setPlayPauseVisible(playing);

            AudioService.PlaybackState  state = audioService.getState();
            CacheItem.CacheState        cacheState;

            // Playing: setupSeekBar starts the once-a-second position updates, blinking stops, and
            // the status comes from the cache state with PLAYING as the fallback.
            if (state == AudioService.PlaybackState.Playing)
            {
                // Setup the SeekBar

                setupSeekBar();

                stopBlinking();

                String uri = getCurrentUri();

                cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);

                showCacheStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                // Paused: the current-time label starts blinking and the status shows PAUSED
                // whatever the cache state is.
                startBlinking();

                cacheState = CacheItem.CacheState.PAUSED;

                showCacheStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // Stopped: the seekbar and time label go back to 0, and the status comes from the
                // cache state with STOPPED as the fallback (which shows as empty text).
                resetSeekBar();

                stopBlinking();

                String uri = getCurrentUri();

                cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);

                showCacheStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // Preparing: "buffering" is shown only for a downloadable track that is not yet in
                // the cache. A cached or non-downloadable track keeps its previous status.
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        if (item.isDownloadable())
                        {
                            if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Update the play/pause button visibility.
     *
     * @param playing If true, sets the pause button to visible, otherwise
     *                sets the play button to visible.
     */

    private void setPlayPauseVisible(boolean playing)
    {
        // Each view is looked up once and kept in its field. onCreate fills the same fields when
        // it attaches the listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The whole buttons area acts as one toggle: a tap pauses while playing and plays
            // otherwise.
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }


        if (playButton != null)
        {
            // Exactly one of the two buttons is visible at a time, chosen by the same flag as the
            // click listener above.
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Reset the seekbar back to its initial state
     */

    private void resetSeekBar()
    {
        // Shares the seekBar field with getSeekBar. The label is reset even when the seekbar is
        // missing.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }


    /**
     * Setup the seekbar bar for this player
     */

    private void setupSeekBar()
    {
        // Unlike getSeekBar, the view is looked up again on every call, and nothing further
        // happens while the service is unbound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            String text;
            boolean playing = false;

            // Here "playing" means the service is positioned on this playlist and this track,
            // whether or not audio is running.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
            {
                playing = true;
            }

            // When the service has prepared this very track, the maximum and position come from
            // the service in milliseconds. Otherwise the position saved in the cache is shown.
            if (audioService.isPrepared() && playing)
            {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if (position > 0)
                {
                    seekBar.setProgress(position);

                    text = TimeFormatter.formatMillis(position);
                }
                else
                {
                    seekBar.setProgress(0);

                    text = "0:00";
                }

                setCurrentTime(text);

                int duration = audioService.getDuration();

                if (duration > 0)
                {
                    text = TimeFormatter.formatMillis(duration);
                }
                else
                {
                    text = "0:00";
                }

                setTotalTime(text);

                if (audioService.isPlaying())
                {
                    // Starts the seekUpdater loop, which re-posts itself every 1000 ms for as long
                    // as the service keeps playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                // Fetch the progress using the cache service

                AudioItem item = null;

                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                // For a track the service is not on, the last saved position is shown, so that a
                // later play tap resumes from it through getSeekPosition.
                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);

                        text = TimeFormatter.formatMillis(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        text = "0:00";
                    }

                    setCurrentTime(text);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces any earlier one on every call, so repeated setup does not
            // stack listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled. Progress set in code, by seekUpdater or
                    // restoreProgress, arrives with fromUser false and is not sent back to the
                    // service.
                    if (fromUser && audioService != null)
                    {
                        boolean playing = false;

                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                        {
                            playing = true;
                        }

                        // Seeking reaches the service only when it is on this track. For any other
                        // track the drag just moves the label and saves the position for the next
                        // play.
                        if (playing)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Save the progress

                        if (audioCacheService != null)
                        {
                            // The dragged position is stored under the displayed uri, so it
                            // survives leaving the activity and is restored by restoreProgress.
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Determine the state of the seek and play/pause buttons

            boolean enable = false;

            // The pause button is shown only when the service is actually playing this track. A
            // paused or foreign track shows the play button.
            if (audioService.isPlaying() && playing)
            {
                enable = true;
            }

            setPlayPauseVisible(enable);
        }
    }


    /**
     * The play button click handler. Starts playing the episode.
     */

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Uses the default play mode read from PodcastPreferences in onStart, which may be
            // streaming or download-first.
            playEpisode(playMode);

            String name = getActivityTitleForAnalytics();
        }
    }


    /**
     * The pause button click handler. Pauses the audio.
     */

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // pausePlayback itself checks that the service is on the displayed track, so this tap
            // is a no-op for any other track.
            pausePlayback();
        }
    }


    /**
     * Play button click listener
     */

    private View.OnClickListener playClickListener = new PlayClickListener();


    /**
     * Pause button click listener
     */

    private View.OnClickListener pauseClickListener = new PauseClickListener();


    /**
     * Setup the audioService service used with this player
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. If its reference yields null, the
            // method returns and audioServiceConnected stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            // Set before setupSeekBar and the playlist matching below, which all read
            // audioService.
            audioServiceConnected = true;

            // Setup the seekbar

            setupSeekBar();

            if (playlist != null)
            {
                Playlist    activePlaylist = audioService.getPlaylist();

                // When the service has no tracks, it is handed this activity's playlist and tagged
                // with player type 2, the same value sent as PLAYER_TYPE in the intents.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    // We have tracks but the service doesn't, so set up the service

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // When both sides hold the same playlist, the service's instance is adopted,
                    // so its current index and state are what this activity reads from then on.
                    if (playlist.isSamePlaylist(activePlaylist))
                    {
                        // Same playlist, so use the service's copy

                        playlist = activePlaylist;
                    }
                    else
                    {
                        // We're not playing this file at the moment, so load it instead

                        if (!(activePlaylist.state == AudioService.PlaybackState.Preparing ||
                                activePlaylist.state == AudioService.PlaybackState.Playing ||
                                activePlaylist.state == AudioService.PlaybackState.Paused))
                        {
                            // A different playlist in the service is replaced only when that
                            // playlist is not preparing, playing or paused. Active playback of
                            // another playlist is left in place.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update the toolbar option menu to reflect whether the Go To playing track item is visible

                supportInvalidateOptionsMenu();

                // Check whether this is the current track being displayed and that it's paused

                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    // If the service is paused on the very item displayed here, the time label
                    // blinks just as a Paused broadcast would make it.
                    AudioItem   item                = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        // This is the item the player has loaded so start the blinking

                        startBlinking();
                    }
                }
            }
            else
            {
                // Not been loaded in this activity yet so request the playlist from the service

                Playlist    activePlaylist = audioService.getPlaylist();

                // With no playlist of its own yet, the activity takes over the service's playlist
                // only when it is non-empty and belongs to player type 2.
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Only load playlists from the podcast player

                    String      className      = Podcast31235_Episode.this.getClass().getName();

                    // The playlist must also name this activity's class exactly, or hold a
                    // fragment contained in the class name, before it is used.
                    if (className.equals(activePlaylist.activityClassName) || className.contains(activePlaylist.classNameFragment))
                    {
                        // We came from here so use the playlist

                        playlist = activePlaylist;

                        // Shows the track the service is on, which also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Both fields are cleared so that every helper treats the service as unbound until it
            // is bound again.
            audioServiceConnected = false;

            audioService = null;
        }
    };


    /**
     * Setup the audioService cache service used with this player
     */

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The connected flag is set even if the reference yields null. Later calls still
            // null-check audioCacheService.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            audioCacheConnected = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected and the podcast's own cache file is merged
                // into it. onStart applies the same pair when the service is already connected.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31235_cache.dat");

                if (playlist != null)
                {
                    // Update the cache status and progress of the displayed track

                    AudioItem item  = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        String  uri = item.uri;

                        // The status is refreshed from the cache now that it can be queried. The
                        // saved position is restored only when the service is not on this track,
                        // because otherwise the service's position drives the seekbar.
                        updateCacheStatus(uri);

                        boolean playing = false;

                        if (audioService != null)
                        {
                            Playlist activePlaylist = audioService.getPlaylist();

                            if (playlist.isSamePlaylist(activePlaylist) && audioService.currentTrackIndex == trackIndex)
                            {
                                playing = true;
                            }
                        }

                        if (!playing)
                        {
                            // Nothing playing so show the position

                            restoreProgress(uri);
                        }
                    }

                    // Called here because the menu items depend on cache availability, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears both fields so the helpers fall back to their no-cache results.
            audioCacheConnected = false;

            audioCacheService = null;
        }
    };


    /**
     * Initialize the blink timer
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick toggles the current-time label between VISIBLE and INVISIBLE, so the
            // layout does not shift. The tick interval belongs to BlinkTimer.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);

                // Flipped after every tick so the label alternates. stopBlinking forces the label
                // back to VISIBLE whatever phase it was in.
                titleVisible = (!titleVisible);
            }
        }
    });


    /**
     * Update seek bar without overloading the player
     */

    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the seekbar's message queue. It stops silently once the seekbar or the
            // service goes away, for example after onStop clears them.
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean playing = false;

                    if (playlist != null)
                    {
                        Playlist activePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(activePlaylist))
                        {
                            playing = true;
                        }
                    }

                    // The position is copied only when the service is on this playlist and on the
                    // displayed track, so browsing to another episode does not move its seekbar.
                    if (playing)
                    {
                        if (audioService.currentTrackIndex == trackIndex)
                        {
                            int position = audioService.getPosition();

                            if (position > 0)
                            {
                                seekBar.setProgress(position);

                                setCurrentTime(TimeFormatter.formatMillis(position));
                            }
                            else
                            {
                                seekBar.setProgress(0);

                                setCurrentTime("0:00");
                            }
                        }
                    }

                    // The runnable re-posts itself only while audio is playing. When paused it
                    // makes one last update and then stops until setupSeekBar posts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * onStart activity event method. Loads the playlist, binds the services and registers the receivers.
     */

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist is taken from the playlist manager only on the first start. Later starts
        // keep the instance this activity already holds, which may be the service's copy.
        if (playlist == null)
        {
            playlist = Podcast31235_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int         trackIndex;

            // A track index already held, for example one restored in onCreate or chosen before a
            // stop, takes priority over the TRACK_INDEX extra of the launching intent.
            if (this.trackIndex != -1)
            {
                trackIndex = this.trackIndex;

                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Set the play mode prior to binding the audio services

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The two flags guard against binding twice when onStart runs again before the previous
        // bind has connected. onStop resets both.
        if (!audioServiceConnected && !audioServiceBinding)
        {
            audioServiceBinding = true;

            // The audio service is bound without being started here. startAudioService starts it
            // explicitly when playback begins.
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);

            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheConnected && !audioCacheBinding)
        {
            audioCacheBinding = true;

            // The cache service is both started and bound, with BIND_IMPORTANT, so it is kept
            // running independently of this binding.
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheConnected)
        {
            // If the cache service is still connected, the cache files are selected and merged
            // again without rebinding.
            if (audioCacheService != null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31235_cache.dat");
            }
        }

        // Receivers go through LocalBroadcastManager, so only in-process broadcasts with these
        // actions reach them. Each is registered once and unregistered in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive download stuff

        if (fileDownloaderReceiver == null)
        {
            // Download progress, completion, cancellation and errors for the displayed uri arrive
            // through this filter.
            IntentFilter    intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            // Cache events (downloaded, status change, already cached, deleted, cancelled, error)
            // are delivered to AudioCacheServiceReceiver through this filter.
            IntentFilter    intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Setup the seekbar

        setupSeekBar();
    }


    /**
     * onCreate activity event method
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which runs after onCreate, registers the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31235_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The episode controls layout is inflated into the stub. With NO_ID as the inflated
            // id, the inflated view keeps its own id. If inflation yields no view, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }


        // Attach and register the playbutton

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Registering for context menus means a long press on play, pause or the buttons area
            // opens onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }


        // Attach and register the pause button

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }


        // Register the buttons to receive context events

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }


        if (sourceId == -1)
        {
            // The source podcast activity's id is resolved by its resource name only when no id is
            // set yet.
            sourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31235");
        }

        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is absent. If the playlist is not loaded yet,
            // the track is shown later in onStart, which uses this trackIndex because it is not
            // -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Without saved state, the TRACK_INDEX extra is used, defaulting to -1. showTrack leaves
        // the screen unchanged when no item matches the index.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31235_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }


        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes -1 so the text color comes from the toolbar theme. onToolbarSwatchReady may later
        // replace it with a palette color.
        applyColors(-1);
    }


    /**
     * Load the ad once the delayed ad load is triggered
     */

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same content layout used in onCreate once the superclass triggers
        // the delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * onResume activity event method. Nothing to do so the default implementation is used.
     */

    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * onPause activity event method. Nothing to do so the default implementation is used.
     */

    @Override
    public void onPause()
    {
        super.onPause();
    }


    /**
     * onRestoreInstanceState activity event method. Nothing to do so the default implementation is used.
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * onSaveInstanceState activity event method. Stores the displayed track index.
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the key that onCreate reads back, so the displayed track survives
        // re-creation.
        savedInstanceState.putInt("Track", trackIndex);
    }


    /**
     * onCreateContextMenu context menu event method.
     *
     * @param menu     The context menu reference
     * @param v        The view which is the receipient of the menu
     * @param menuInfo The context object
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items use fixed ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. onContextItemSelected dispatches on
        // the same ids.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // With the cache service unbound or no playlist, only the header and any superclass
            // items appear.
            if (audioCacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.isDownloadable())
                {
                    // Downloadable

                    if (audioCacheService.isAvailable(getCurrentUri()))
                    {
                        if (audioService == null)
                        {
                            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            {
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            }
                        }
                        else
                        {
                            // Play

                            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            {
                                // Play is offered unless this track is both current in the service
                                // and playing. Pause is offered only while it plays, and stop
                                // while it plays or is paused.
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            }

                            // Pause

                            if (isCurrentTrackPlaying() && audioService.isPlaying())
                            {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }

                            // Stop

                            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                    else
                    {
                        // Check if it's downloadable

                        if (downloadEnabled && canDownload(getCurrentUri()))
                        {
                            // Download and play

                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                            // Download

                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }

                        // Check if it's queued

                        if (isQueuedOrDownloading(getCurrentUri()))
                        {
                            // Cancel download

                            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        }

                        // Determine if we can stream

                        boolean            enable = false;
                        // Streaming is offered only in states other than STREAMING, DOWNLOADING,
                        // DOWNLOADED, PLAYING and PAUSED, for example NONE, QUEUED or CANCELLED.
                        String             uri    = getCurrentUri();
                        CacheItem.CacheState state;

                        if (audioCacheService != null)
                        {
                            state = audioCacheService.getStatus(uri);

                            if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                                    state != CacheItem.CacheState.PAUSED)
                            {
                                enable = true;
                            }
                        }

                        if (enable)
                        {
                            // Play and don't download

                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }

                        // Pause

                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        // Stop

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                else
                {
                    // Not downloadable

                    if (audioService == null)
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        // Play

                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        // Pause

                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        // Stop

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Check the skip back option

                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    // Restart

                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Check if we can delete this item

                if (audioCacheService.isAvailable(getCurrentUri()))
                {
                    // Delete

                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }


    /**
     * onPrepareOptionsMenu event raiser for the activity option menu handler. Shows, hides or enables
     * the menu items depending on the current activity state.
     *
     * @param menu Reference to the options menu hierarchy
     *
     * @return Returns true if it handles the event, false otherwise
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to item is shown when the service holds this playlist and the playlist's current
        // index is set and differs from the displayed index. Without a service or playlist it is
        // hidden.
        if (gotoItem != null)
        {
            if (playlist != null && audioService != null)
            {
                int         index    = Podcast31235_Episode.this.trackIndex;
                boolean     playing  = playlist.isSamePlaylist(audioService.getPlaylist());
                int         trackIdx = playlist.getCurrentIndex();

                gotoItem.setVisible((playing && trackIdx != -1 && trackIdx != index));
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }


        // The download-related items are shown only when the static downloadEnabled flag is true
        // and both the cache service and the playlist are present. Otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String      uri                 = getCurrentUri();
            boolean     showDownloadItem    = false;
            boolean     showDeleteItem      = false;
            AudioItem   item                = playlist.getItem(trackIndex);

            if (item != null && item.isDownloadable())
            {
                if (!audioCacheService.isAvailable(uri))
                {
                    showDownloadItem = true;
                }
            }

            if (downloadItem != null)
            {
                downloadItem.setVisible(showDownloadItem && canDownload(uri));
            }

            if (cancelDownloadItem != null)
            {
                // Unlike updateMenuItems, a queued download counts here too, so the cancel item
                // also appears before the transfer starts.
                cancelDownloadItem.setVisible(showDownloadItem && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null)
            {
                if (item != null && item.isDownloadable() && audioCacheService.isAvailable(getCurrentUri()))
                {
                    showDeleteItem = true;
                }

                deleteItem.setVisible(showDeleteItem);
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        // The superclass then applies its own handling to the same menu.
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * onCreateOptionsMenu event raiser for the activity option menu handler.
     *
     * @param menu Reference to the options menu hierarchy
     *
     * @return Returns true if it handles the event, false otherwise
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so that updateMenuItems and updateGotoItem can toggle them
        // outside the menu callbacks.
        gotoItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // Enable the share option based on the value of the setting

        if (shareEnabled)
        {
            // When sharing is enabled, share is pinned to the toolbar with its icon. shareEnabled
            // starts false, in which case the item is removed.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        // Uses the superclass overload that takes the inflater and a boolean, passing true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    /**
     * onOptionsItemSelected workhorse for the option menu handler. Determines what library methods to execute for each
     * menu event.
     *
     * @param item Reference to the menu item which was selected
     *
     * @return Returns true if it handles the event, false otherwise
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Returning true marks the selection as handled. Unknown ids go to the superclass.
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return(true);


            case R.id.share:
            {
                // The shared text is the title, an optional parenthesised detail, a space and the
                // uri. For example, title "Ep 1", artist "A", album "B" and a parseable date give
                // "Ep 1 (A, B, <formatted date>) <uri>".
                String title = "";
                String date = "";
                String file = "";
                Date pubDate;
                // The activity title is used only when no playlist is loaded. With a playlist, the
                // text built from the displayed item replaces it.
                String shareText = this.getTitle().toString();

                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null)
                    {
                        title = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        date = item2.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            title += " (";

                            if (hasArtist)
                            {
                                title += artist;

                                if (hasAlbum)
                                {
                                    title += ", " + album;
                                }

                                if (hasDate)
                                {
                                    pubDate = DateParser.parse(date);

                                    if (pubDate != null)
                                    {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                title += album;

                                if (hasDate)
                                {
                                    pubDate = DateParser.parse(date);

                                    if (pubDate != null)
                                    {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // Date alone when there is neither artist nor album

                            if (hasDate && !hasArtist && !hasAlbum)
                            {
                                pubDate = DateParser.parse(date);

                                if (pubDate != null)
                                {
                                    title += (DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            title += ")";
                        }

                        file = title + " ";
                        file += item2.uri;
                    }

                    shareText = file;
                }


                intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));


                startActivity(intent);

                return(true);
            }


            case R.id.rewind:
                // Rewind acts whenever the service holds this playlist and resets the position of
                // the playlist's current item. The on-screen seekbar is reset only when that item
                // is the displayed track.
                if (isPlayingThisPlaylist())
                {
                    boolean     playing = isCurrentTrackPlaying();

                    audioService.seekTo(0);

                    // Save the progress

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }


                    if (getSeekBar() != null && playing)
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                return(true);


            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so another player's
                // playback is not stopped from here.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return(true);


            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the playlist's current index, or shows a toast when the playlist
                    // has none.
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return(true);


            case R.id.download:
                if (audioCacheService != null)
                {
                    // Downloads without autoplay. While unbound, the same request goes to the
                    // cache service as an explicit intent with the uri and AUTOPLAY false.
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return(true);



            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    // Cancel needs the bound service. It has no intent fallback, so it does
                    // nothing while the cache service is unbound.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return(true);

            case R.id.delete:
                if (audioCacheService != null)
                {
                    // Deletes the cached copy of the displayed uri, falling back to a DELETE
                    // intent while the service is unbound. The DELETED broadcast then updates the
                    // screen.
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }

                return(true);


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * onContextItemSelected workhorse for the context menu handler.
     *
     * @param item Reference to the menu item which was selected
     *
     * @return Returns true if it handles the event, false otherwise
     */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Cases that return true stop here. Cases 14 and 15, and case 11 when an item is found,
        // break to the end of the method, which also returns true.
        Intent intent;

        switch (item.getItemId())
        {
            case 11:
                if (playlist != null)
                {
                    // Download this file and play
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null)
                    {
                        // Request new notification identifier
                        final int NOTIFICATION_ID = IdGenerator.nextId();
                        final String TRACK_LABEL = item2.title;

                        // A fresh notification id and a pending intent that replays this track are
                        // built. They are handed to the download so that playback can start once
                        // the file is cached.
                        final PendingIntent playIntent = Podcast31235.buildPlayPendingIntent(this, playlist, trackIndex, TRACK_LABEL, NOTIFICATION_ID);

                        if (audioCacheService != null)
                        {
                            // The intent fallback sends the same uri with AUTOPLAY true and this
                            // pending intent.
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }
                        break;
                    }
                }
                return(true);


            case 12:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return(true);


            case 13:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return(true);

            case 14:
                // Play (but don't download)
                playEpisode(PlayMode.STREAM);
                break;

            case 15:
                playEpisode(playMode);
                break;


            case 16:
                if (isCurrentTrackPlaying())
                {
                    // Guarded so that a pause chosen on a track the service is not on does
                    // nothing.
                    pausePlayback();
                }
                return(true);


            case 17:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return(true);


            case 18:
                // Set the new position for the currently playing episode

                if (isPlayingThisPlaylist())
                {
                    boolean     playing = isCurrentTrackPlaying();

                    // Same logic as the rewind toolbar item: the service is seeked to 0 and the
                    // playlist's current item gets saved progress 0.
                    audioService.seekTo(0);

                    // Save the progress

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }


                    if (getSeekBar() != null && playing)
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                return(true);


            case 19:
                // Delete the currently downloaded episode

                if (audioCacheService != null)
                {
                    // Same as the toolbar delete, including the DELETE intent fallback while the
                    // cache service is unbound.
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else
                {
                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }
                return(true);


            default:
                return super.onContextItemSelected(item);
        }

        String name = getActivityTitleForAnalytics();

        return(true);
    }


    /**
     * Start Blinking
     */

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            // blinkTimer is assigned at construction, so the null check only matters if the field
            // is ever cleared.
            blinkTimer.start();
        }
    }


    /**
     * Stop blinking
     */

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            // The timer is stopped only when the label exists. The label is then forced back to
            // VISIBLE so a stop during the invisible phase does not leave the time hidden.
            if (currentTimeView != null)
            {
                blinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Finish the activity upon back button press
     */

    @Override
    public void onBackPressed()
    {
        // finish is called before the superclass handling, so the activity closes even if the
        // superclass would navigate elsewhere.
        finish();

        super.onBackPressed();
    }


    /**
     * onDestroy activity event method. Nothing (much) to do so the default implementation is used.
     */

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Get the activity title used for analytics
     *
     * @return Returns the activity title
     */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same string is used as the toolbar title in onCreate.
        return (getString(R.string.Podcast31235_activity_title));
    }


    /**
     * Get the section for this activity
     *
     * @return A string containing the activity section
     */

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Podcast Episode");
    }


    /**
     * Set the toolbar color
     *
     * @param color     The background color to set
     * @param textColor The text color to set
     */

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 means no swatch color, so only the text color is applied. Otherwise the
        // controls and episode header get the toolbar color as their background.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }


            controls = (LinearLayout) findViewById(R.id.episode_header);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }


        // applyColors treats a text color of -1 as a request to use the toolbar theme color.
        applyColors(textColor);
    }


    /**
     * Disable the custom window color handling for this activity
     *
     * @return Returns the handler response
     */

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false stops the superclass from applying its custom window coloring to this
        // activity.
        return (false);
    }


    /**
     * Set the activity content from an explicit resource.
     */

    @Override
    protected void setContentView()
    {
        // Called by the superclass in place of the usual setContentView with a layout id.
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * Determine if the toolbar is enabled for this activity
     *
     * @return Returns true if it is, false otherwise
     */

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }


    /**
     * Determine whether this is a detail activity
     *
     * @return Returns true if this activity is considered a detail activity, false otherwise
     */

    @Override
    protected boolean isDetailActivity()
    {
        return (true);
    }

    /**
     * Check whether the parent activity is reachable
     *
     * @return Returns true if it is reachable, false otherwise
     */

    @Override
    protected boolean isParentReachable()
    {
        // The check is delegated to the shared static ParentChecker with the argument "material".
        return (parentChecker.isReachable(this, "material"));
    }


    /**
     * Get a string array resource containing the class names of the parent activities.
     *
     * @return A string array of the parent activity names
     */

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code.
        String      array[] = getResources().getStringArray(R.array.activity_000_classes);

        return(array);
    }


    /**
     * Play the given episode
     */

    private void playEpisode(PlayMode playModeSelected)
    {
        Intent intent;
        // Copied locally so the whole method works on one index even if a broadcast changes the
        // field meanwhile.
        int trackIndex = Podcast31235_Episode.this.trackIndex;

        // isValidIndex rejects -1 and out-of-range indices, so nothing happens before a track is
        // shown.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The service gets this playlist before the PLAY intent so that TRACK_INDEX refers
                // to the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Local files play at once. Live streams and non-downloadable items do nothing
                // here. Other items play from the cache, stream, or start a download, in that
                // order.
                if (item.isLocalFile())
                {
                    // Play the selected track

                    intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                    // The seekbar position in milliseconds becomes SEEK_TO and is also saved, so
                    // playback resumes where the user left the seekbar.
                    int progress = getSeekPosition();

                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, progress);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    // startAudioService starts the service, binds it if needed and refreshes the
                    // seekbar.
                    startAudioService(intent);
                }
                else if (item.isLiveStream() || !item.isDownloadable())
                {
                    // Nothing to do for live-stream or non-downloadable items
                }
                else
                {
                    // Check if the file is in the cache and that it's not inprogress

                    if (audioCacheService != null)
                    {
                        // A cached copy is preferred over the chosen play mode, so a downloaded
                        // episode never streams from here.
                        boolean        available = audioCacheService.isAvailable(item.uri);

                        if (available)
                        {
                            // The item is in the cache and is not being downloaded, so play it

                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();

                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

                            // If the service already has this file loaded and is streaming it, the
                            // status says STREAMING instead of PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                            }

                            showCacheStatus(state);

                            startAudioService(intent);
                        }
                        else if (playModeSelected == PlayMode.STREAM)
                        {
                            // Stream

                            intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();

                            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            CacheItem.CacheState state = CacheItem.CacheState.STREAMING;

                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                            {
                                state = CacheItem.CacheState.PLAYING;
                            }

                            showCacheStatus(state);

                            startAudioService(intent);
                        }
                        else
                        {
                            // Not cached and the current state allows downloading

                            if (canDownload(item.uri))
                            {
                                // Check the parameters

                                String uri = item.uri;

                                if (uri != null && uri.length() > 0)
                                {
                                    boolean mounted = StorageUtils.isExternalStorageAvailable();

                                    if (mounted)
                                    {
                                        // Save the seek progress

                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // The second argument is true here, while the menu
                                        // download items pass false.
                                        boolean result = audioCacheService.download(uri, true);

                                        if (!result)
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without the cache service, a track that needs the cache cannot be
                        // played, so the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            int trackIndex;

            // The new intent replaces the stored one, so later getIntent calls, for example in
            // onStart, read its TRACK_INDEX.
            setIntent(intent);

            Playlist activePlaylist = Podcast31235_PlaylistManager.getCurrentPlaylist();

            // The manager's current playlist replaces the held one only when it exists. A missing
            // playlist keeps the old one.
            if (activePlaylist != null)
            {
                playlist = activePlaylist;
            }

            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // A missing extra leaves the displayed track unchanged.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }

        }
    }


    /**
     * Unbind the services and unregister the receivers
     */

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the cache before anything closes

        AudioCacheService.requestSave(this, audioCacheService);


        // Unbind the audio service

        if (audioServiceConnected)
        {
            unbindService(audioServiceConnection);

            // Both flags are reset so that the next onStart binds again.
            audioServiceConnected = false;
            audioServiceBinding = false;

            audioService = null;
        }


        // Unbind the cache service

        if (audioCacheConnected)
        {
            unbindService(audioCacheConnection);

            audioCacheConnected = false;
            audioCacheBinding = false;

            audioCacheService = null;
        }

        // Unregister the audio service receiver

        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and its field cleared, which lets onStart register a
            // fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }


        // Unregister the download receiver

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        // unregister the cache receiver

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);

            audioCacheReceiver = null;
        }


        // The cached views are dropped so they are looked up again after a restart.
        statusView = null;
        seekBar = null;
    }


    /**
     * Monitor the receipt of a file downloader broadcast
     */

    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch ignores broadcasts whose FROM_URI is empty or differs from the
            // displayed uri, so downloads of other episodes do not touch this screen.
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    long progress = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

                    // A positive total gives an "x of y" message and a progress bar. A total of 0
                    // or a missing total gives a bytes-so-far message only.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, which yields the int
                        // values ProgressBar needs. The bar hides itself once progress reaches the
                        // total.
                        int dprogress = TimeFormatter.toProgressUnits(progress);
                        int dtotal = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(dtotal);
                            downloadProgress.setProgress(dprogress);
                            downloadProgress.setVisibility((dprogress < dtotal) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    // On cancellation the status shows CANCELLED, the progress bar is hidden and
                    // the menu items are recomputed.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");

                    // A non-empty error message from the broadcast is shown inside error_message.
                    // Otherwise the generic ERROR label is shown.
                    if (error != null && error.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }


    /**
     * Monitor the receipt of a audio cache broadcast
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED refreshes the menu only when one of the two cache files this activity selects
            // has finished loading.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31235_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Store the new status, with the playback position if known

                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 marks "position unknown". When the service is on the displayed track,
                        // its current position is stored together with the new state.
                        int progress = -1;

                        if (isCurrentTrackPlaying())
                        {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1)
                        {
                            audioCacheService.setProgressAndStatus(file, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                // The "deleted" text is shown for 4500 ms before the delayed runnable puts back a
                // status taken from the service or the cache.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        // handler was created when the activity was constructed, so the runnable
                        // runs on that thread's looper.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Set the status back to what it was before

                                if (audioService != null)
                                {
                                    // Playback state wins over cache state: PLAYING or PAUSED if
                                    // the service reports it, otherwise whatever the cache now
                                    // says for the displayed uri.
                                    if (audioService.isPlaying())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }

                                // Update the menu items

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast31235_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String error = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI, unlike the
                // other cache actions.
                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");

                    if (status != null)
                    {
                        // The status extra must be the exact name of a CacheState constant.
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheItem.CacheState    state = CacheItem.CacheState.valueOf(status);

                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Monitor the state of the audio service
     */

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
            {
                String      state      = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                // A missing PLAYER_TYPE defaults to 0, which fails the type-2 check below and so
                // resets the controls.
                int         playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                AudioItem   item       = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");


                // The state is applied only when it comes from player type 2, concerns the
                // playlist's current item, and that item is the displayed track. Any other
                // combination resets the controls.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // Determine the current state and change the other buttons accordingly

                    AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);

                    // The state extra must be a PlaybackState constant name. Only Playing shows
                    // the pause button.
                    setPlayPauseVisible(st == AudioService.PlaybackState.Playing);

                    // Same four branches as syncPlaybackState, driven by the broadcast state
                    // instead of polling the service.
                    if (st == AudioService.PlaybackState.Playing)
                    {
                        // Setup the SeekBar

                        setupSeekBar();

                        stopBlinking();

                        String uri = getCurrentUri();

                        CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);

                        showCacheStatus(cacheState);
                    }
                    else if (st == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();


                        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;

                        showCacheStatus(cacheState);
                    }
                    else if (st == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();

                        stopBlinking();

                        String uri = getCurrentUri();

                        CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);

                        showCacheStatus(cacheState);
                    }
                    else if (st == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();

                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(trackIndex);

                            if (item2 != null)
                            {
                                if (item2.isDownloadable())
                                {
                                    if (audioCacheService == null || !audioCacheService.isAvailable(item2.uri))
                                    {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }


                    // The go-to item is refreshed only on Playing, after the track change has been
                    // applied above.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // Another track or player, so reset the controls

                    resetSeekBar();
                    // Another track or player took over, so this screen drops back to a stopped
                    // look: seekbar at 0, play button shown, no blinking.
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Check if the displayed track is the same one as this one

                String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");

                // Only positions for the displayed uri are applied. isCurrentFile ignores null and
                // empty file names.
                if (isCurrentFile(file))
                {
                    int progress = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }

                    if (audioCacheService != null)
                    {
                        // The position is also stored in the cache, so it can be restored after
                        // the activity restarts.
                        audioCacheService.setProgress(file, progress);
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndexChanged = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);

                // Update the displayed track

                if (trackIndexChanged != Podcast31235_Episode.this.trackIndex && isPlayingThisPlaylist())
                {
                    showTrack(trackIndexChanged);
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
            {
                // Update the cache status

                if (audioService != null)
                {
                    // Any error from the service marks the status as ERROR while the service is
                    // bound, whichever track it concerns.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
