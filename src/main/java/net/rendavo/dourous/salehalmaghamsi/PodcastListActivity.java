/*
 * Shows one audio series as a track list and drives its playback. The playlist is either built at
 * once from resource arrays or loaded and expanded through the series' playlist manager service,
 * then shown by PlaylistAdapter, played by AudioService and cached by AudioCacheService. Manager
 * broadcasts hand back the manager's current playlist, which replaces the playlist field and is
 * merged into the audio service. onStart binds both services and registers four local receivers,
 * and onStop saves, cancels reconciliation, unbinds and unregisters. Track info runs progress
 * dialog 3, a background fetch, then dialog 2 filled from the track fields.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A series' track list, with playback controls and the context and options menus. Each series
 * (PodcastNNNNN) that has no list class of its own extends this one and gives its resources, files
 * and playlist manager.
 */
public abstract class PodcastListActivity extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.CacheListener {
    /** The family's title. */
    protected abstract int getTitleResId();

    /** The family's four track arrays, side by side. */
    protected abstract int getTrackFilesResId();

    /**
     * Sent to the manager as TITLES_RES_ID when expanding, and passed to addTracks together with
     * the files array when onCreate builds a non-expandable playlist directly.
     */
    protected abstract int getTrackTitlesResId();

    /**
     * Used the same way as the titles array: sent as DESCRIPTIONS_RES_ID on expansion and given to
     * addTracks as its third array.
     */
    protected abstract int getTrackDescriptionsResId();

    /**
     * Besides its use as TRACK_TYPES_RES_ID, this array and the files array are given to
     * Playlist.isExpandable, whose answer decides in onCreate whether the manager service is
     * involved at all.
     */
    protected abstract int getTrackTypesResId();

    /**
     * Row layout handed to the PlaylistAdapter constructor; it is read only when refreshAdapter
     * creates the adapter for the first time.
     */
    protected abstract int getRowLayoutResId();

    /** The expander's name of the family's playlist. */
    protected abstract String getPlaylistName();

    /** Where the family's playlist is saved, e.g. "PodcastNNNNN_playlist.json". */
    protected abstract String getPlaylistFileName();

    /** The family's own download cache file, merged into the shared one. */
    protected abstract String getCacheFileName();

    /**
     * Activity opened by a row tap and by goto_current_track, both with a TRACK_INDEX extra; its
     * class name is also stored as itemClassName in every expander this class builds.
     */
    protected abstract Class<?> getEpisodeClass();

    /**
     * Target service class for the LOAD, EXPAND and SAVE intents, whose actions are all built from
     * getActionPrefix().
     */
    protected abstract Class<?> getPlaylistManagerClass();

    /** The family's playlist manager's statics. */
    protected abstract Intent createLoadIntent(Context context, String filename);

    /**
     * Every manager action and broadcast is this prefix plus a suffix, such as "action.LOAD" or
     * "broadcast.PLAYLIST_LOADED", and the same prefix is sent to the audio service as
     * PLAYLIST_MANAGER_PREFIX in a download-and-play request.
     */
    protected abstract String getActionPrefix();

    /**
     * Read only in onRestart, where EXPANDED starts another expansion and SAVED starts a load with
     * a 24 hour maximum age.
     */
    protected abstract PlaylistStatus readStatus();

    /**
     * While true, onCreate starts neither a load nor a direct build, and only restores the refresh
     * flags and spinner.
     */
    protected abstract boolean isExpanding();

    /**
     * Decides in onCreate whether the refresh spinner is shown for a load or expansion already
     * running.
     */
    protected abstract boolean isLoadingOrExpanding();

    /**
     * onStop skips its save request while this is true.
     */
    protected abstract boolean isSavingOrExpanding();

    /**
     * Sets the manager's current playlist. It is called before EXPAND, before SAVE and before the
     * episode screen opens, so each of those reads this playlist.
     */
    protected abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Read after PLAYLIST_LOADED and PLAYLIST_EXPANDED; a null result leaves the playlist field
     * and the list untouched.
     */
    protected abstract Playlist getCurrentPlaylist();

    /** The live stream that last failed to give its status; it is not fetched again. */
    protected String getLastBadHtml() {
        // isNewHtml compares a live stream's uri with this value, so a stream that failed once
        // opens its info dialog with empty metadata instead of fetching again.
        return lastBadHtml;
    }

    /** Gets a live stream's status for the track info dialog. */
    protected Fetcher.LoadCallback createMetadataCallback(final AudioItem item) {
        // The callback only records failures and forwards loaded metadata; the dialog itself is
        // opened later on the handler by showTrackInfoDialog.
        return new Fetcher.LoadCallback() {
            @Override
            public void onStatus(String html, int code) {
                // Status codes -1 and -3 store the reported html in lastBadHtml; any other code
                // leaves the earlier value, so only these two mark a stream as not worth fetching
                // again.
                if (code == -3 || code == -1) {
                    lastBadHtml = html;
                }
            }

            @Override
            public void onLoaded(TrackMetadata metadata) {
                showTrackInfoDialog(item, metadata);
            }
        };
    }

    /** Gets a file's tags for the track info dialog. */
    protected TrackInfoListener createTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // The received TrackInfo is not read here, so the dialog shows the item's own
                // title and description with empty metadata and no listener section.
                showTrackInfoDialog(item, TrackMetadata.empty());
            }
        };
    }

    /** Opens the track info dialog without tags, when a file can't be read. */
    protected Runnable createTrackInfoFallback(final AudioItem item) {
        return new Runnable() {
            @Override
            public void run() {
                // Posted by onPrepareDialog when an asset cannot be opened, so the dialog still
                // opens with the item's own texts.
                showTrackInfoDialog(item, TrackMetadata.empty());
            }
        };
    }

    /** Ends the track info fetch when there is no track. */
    protected Runnable createTrackInfoError() {
        return new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is the fetch progress dialog; removing it ends the info flow without
                // opening dialog 2.
                removeDialog(3);
            }
        };
    }

    /** The fetch is over: nothing is pending any more. */
    void clearPendingTrackInfo() {
        // Both fields are cleared together, so onSaveInstanceState stores no GettingTrackInfo
        // afterwards.
        pendingTask = null;
        pendingItem = null;
    }

    /** The dialog's texts, from a family's own track info fields. */
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        trackTitle = title;
        trackArtist = artist;
        trackAlbum = album;
        trackYear = year;
        trackShoutcast = shoutcast;
        trackDescription = description;
        // Setting the flag lets onPrepareDialog(2) fill the sections from these values and lets
        // onSaveInstanceState keep the dialog's scroll offset.
        showingTrackInfo = true;
    }

    /** The dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Kept apart from the permission request codes 1 to 3 used by saveWithPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Menu group ids tell onContextItemSelected which action was picked. The item id carries the
     * track position. Values must stay distinct.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    /**
     * The notification, alarm and ringtone groups each pass their own type, 1 to 3, to the
     * permission steps; those numbers, not these group ids, become request codes.
     */
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * Handled before the switch in onContextItemSelected: it stores the item as pendingItem and
     * opens progress dialog 3, which starts the fetch.
     */
    private static final int CONTEXT_GROUP_INFO = 6;
    /**
     * Groups 11 to 14 are added only in the buildContextMenu branch for downloadable, non-local
     * items that the cache does not report as available.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    /**
     * Offered only when the cache service reports the item's uri as available; the deletion goes
     * through the bound service or a DELETE intent.
     */
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reconciles cache entries for this playlist with the files on disk and, when the audio
     * service is bound, with what it is playing. Runs off the main thread and reports whether any
     * entry changed, so the list is redrawn only then.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the main thread when the task is created, so clearing the activity's field in
        // onStop does not affect a running task.
        private final AudioCacheService audioCacheService = PodcastListActivity.this.audioCacheService;

        public CacheUpdateTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true whenever an entry is corrected or the current track's state is written,
            // and decides in onPostExecute whether the list is redrawn.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile. Returning
            // false also skips the redraw.
            if (null == playlist || null == audioCacheService) {
                return false;
            }

            // Both preferences are read once per run, so a change made during the loop takes
            // effect only on the next run.
            boolean autoDelete = StorageUtils.isAutoDeleteEnabled();
            boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
            // With the audio service bound the loop also corrects playing and streaming states;
            // the branch below, without the service, does only the disk check.
            if (null != audioService) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // When this activity's playlist is not the one the service holds, AudioItem.empty()
                // is used, so no item in the loop counts as current.
                AudioItem current = sameAsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                // The size is read once, so items added to the playlist during this run are not
                // visited in it.
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Checked per item so that cancel(true) from onStop ends the loop within one
                    // item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String uri = item.uri;
                    // With AudioItem.empty() as current, this is false for every item when the
                    // service holds another playlist.
                    boolean isCurrent = item.isSameAs(current);
                    if (audioCacheService.isCached(uri)) {
                        // Correct cache entries that no longer match the files on disk
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A retained flag survives only while auto-delete is on and the cached
                        // file still exists.
                        if (cacheItem.retained) {
                            // Example: a retained entry whose file was removed from disk, or any
                            // retained entry once auto-delete is off, loses the flag and marks the
                            // list changed.
                            if (!autoDelete || !isFileCached(cacheItem.fileName)) {
                                audioCacheService.setRetained(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED entry that is not retained becomes retained when
                            // auto-delete is on and its file exists, and otherwise drops to NONE;
                            // both outcomes count as a change.
                            if (autoDelete && isFileCached(cacheItem.fileName)) {
                                audioCacheService.setRetained(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are downloaded here only with auto-download on, and never
                        // for live streams.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            // Only items that are downloadable and not live are queued for
                            // download; the download itself is not counted as a change.
                            if (item.isDownloadable() && !item.type.isLive()) {
                                audioCacheService.download(item.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                            // Only the current track of the current playlist may stay playing or streaming
                            if (!sameAsCurrent || !isCurrent) {
                                // Example: track 3 is still marked PLAYING in the cache while the
                                // service now plays track 5, so track 3 is set to STOPPED and the
                                // list is redrawn.
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The state of the current track comes from the audio service
                    if (sameAsCurrent && isCurrent) {
                        // Only playing and paused states are written; a stopped service leaves the
                        // current entry as the steps above left it.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service no track can count as current, so only the disk
                // corrections run, with the same rules as above.
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String uri = item.uri;
                    // Correct cache entries that no longer match the files on disk
                    if (audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.retained) {
                            if (!autoDelete || !isFileCached(cacheItem.fileName)) {
                                audioCacheService.setRetained(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (autoDelete && isFileCached(cacheItem.fileName)) {
                                audioCacheService.setRetained(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed) {
                // onPostExecute runs on the main thread, so the adapter can be told to redraw
                // directly.
                if (null != recyclerView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Last status or error text shown in the title view; saved as StatusText and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * Set by AudioServiceConnection and cleared only in onDestroy, so it keeps its value between
     * onStop's unbind and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only; all four receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent task only; startCacheUpdate replaces it without cancelling an earlier
     * one, and onStop cancels the one held here.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Inflated once in onCreateDialog(2) and searched by onPrepareDialog for the section views and
     * by onSaveInstanceState for the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, applied after layout when the description section
     * is shown and saved as TrackInfoScrollY.
     */
    int trackInfoScrollY;
    /**
     * The texts of dialog 2 are written by prepareTrackInfo or setTrackInfo and saved across
     * recreation under their TrackInfo keys; an empty text hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. onPrepareDialog(3) chooses the fetch from it, and
     * onSaveInstanceState keeps it as GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so that a write from a task callback is seen by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop, and is kept as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configChanging;

    /**
     * Created in onCreate; the service connections and the receivers call getAdapter() on it
     * without a null check, so it must be set before onStart binds.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, or null before the menu is built or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; saved as
     * StartProgressWhenActionReady so the spinner survives recreation.
     */
    private boolean showProgress;
    /**
     * Keeps the refresh entry in the options menu; it follows playlistExpandable and is saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Static, so one value applies to every instance; buildContextMenu offers the download entries
     * only while it is true.
     */
    private static boolean downloadEnabled;

    /**
     * True while dialog 2 is open or about to open. OK and cancel clear it, onSaveInstanceState
     * stores it, and onCreate uses it to load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced by the manager's playlist after a load or expansion, and
     * by the service's own object when the service already holds a matching one.
     */
    private Playlist playlist;
    private PlaylistHolder currentSource;

    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTime, and read by the blink runner and the progress
     * updater.
     */
    private TextView currentTimeView;

    private TextView titleView;

    private int toolbarColor;

    /**
     * -1 means not yet looked up. onCreate fetches the theme color only then.
     */
    int themeColor = -1;

    /**
     * -1 means no pending request. Both fields are set and cleared together.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position for the pending ringtone request; onRequestPermissionsResult and
     * onActivityResult pass it on.
     */
    private int pendingTrackIndex = -1;


    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;


    @SuppressWarnings("unused")
    private int lastSeekPosition = ~0x20000000;
    @SuppressWarnings("unused")
    private int lastDuration = ~0x20000000;

    /**
     * True from AudioServiceConnection.onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, from onStart or playTrack, and cleared only in onStop after
     * a bound service is unbound.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification, alarm and share actions each stop in onContextItemSelected while
     * their flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share entry is shown as an always-visible icon or
     * removed.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped by each blink run to alternate the time view's visibility.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread; fetch callbacks post all dialog work here.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;

    /**
     * One connection object serves both bindService calls and the unbind in onStop, which unbinds
     * it whichever call made the bind.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();

    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean audioCacheBound;
    /**
     * Set when the cache service is started and bound, so onStart does not repeat that before the
     * connection arrives; onStop clears it with the unbind.
     */
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, which only works while
            // the service runs in this process.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is selected first and the per-playlist file merged into it.
            // onStart repeats the same pair in the same order when already bound, and the LOADED
            // broadcast is only acted on for these two names.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge(getCacheFileName());

            if (null != audioService) {
                // Auto-start is turned on only when the service holds this activity's playlist.
                if (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Only setActive is called here; the playlist itself is pushed by
                    // AudioServiceConnection and mergePlaylist.
                    audioService.setActive(true);
                }
            }
            // recyclerView is set in onCreate, which runs before onStart binds this connection.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                // The adapter reads download states from the service it is given here; onStop
                // hands it null again.
                adapter.setCacheService(audioCacheService);
            }
            // Reconciliation needs the cache service, so it is started once the connection exists.
            // Without the connection the task returns at once.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself is left set here; onStop clears it after unbinding.
            audioCacheBound = false;
            // currentSource is cleared together with the cache connection.
            currentSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each run shows or hides the current time view in turn.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                // blinkState starts false, so the first run hides the time view and the second
                // shows it again.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing, so updates stop on pause or
     * stop. Position -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    // Position -1 is put on the seek bar unchanged and shown as "0:00"; any other
                    // value goes through TimeFormatter.formatMillis.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Flags 0 let Android reuse an equal PendingIntent with the same request code, so callers pass
     * distinct codes.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist source, int track, String title, int requestCode,
            String managerPrefix, Intent loadIntent) {
        Intent intent = buildPlayIntent(context, source, track, title, managerPrefix, loadIntent);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist source, int track, String title,
            String managerPrefix, Intent loadIntent) {
        // The PLAY action is aimed directly at AudioService, so sending the pending intent starts
        // that service with these extras.
        Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", track);
        // Player type 2 is the value this activity always gives the service, here and in every
        // playerType assignment.
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
        if (null != source) {
            // Without a source no playlist id is sent, and the track index alone is passed.
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_ID", source.id);
        }
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_MANAGER_PREFIX",
                managerPrefix);
        // An empty title is left out the same as a null one.
        if (null != title && !title.isEmpty()) {
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TITLE", title);
        }
        // The play request carries a pending intent that loads the family's playlist file. It gets
        // its own id, so it is not merged with earlier ones.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out empty parts. Example: title "Intro",
     * artist "Sam", no album, no date, uri "a.mp3" gives "Intro (Sam) a.mp3". Without a title only
     * the uri is used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri; the result is still
        // wrapped in listening_to.
        String result = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasDate = null != date && date.length() > 0;
                // Example: artist "Sam" and album "Live" without a date give " (Sam, Live)"; an
                // album and a date alone give the album, a comma and the formatted date.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the context's locale.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty here, so a single space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            } else {
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * The pending type and track are stored first so the rationale dialog, the permission result
     * or the settings screen can resume the same request. The type (1 ringtone, 2 notification, 3
     * alarm) doubles as the permission request code that onRequestPermissionsResult switches on.
     */
    private void saveWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingTrackIndex = track;
        // Only WRITE_EXTERNAL_STORAGE is checked here; WRITE_SETTINGS was already secured by
        // onContextItemSelected or onActivityResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, and is
                                // still the type stored above.
                                ActivityCompat.requestPermissions(PodcastListActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Declining or dismissing clears the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // OK and Cancel share one listener; the cancel listener covers closing the dialog
                // by back or an outside tap.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
                // onRequestPermissionsResult uses for its request codes.
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the action has run, the pending request is cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the playlist file, with maxAge as MAX_AGE_MILLISECS. The answer
     * arrives as PLAYLIST_LOADED, which adopts the manager's playlist, or PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, this, getPlaylistManagerClass());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A plain OK and Cancel alert; callers give one listener for both buttons and decide in it
     * what each button does.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Runs from a task callback. The pending fetch is cleared first, and the dialog work is posted
     * to the handler, which was created on the main thread with the activity.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (3) is removed before the info dialog (2) opens, and the
                    // scroll restarts at the top.
                    removeDialog(3);
                    // The dialog texts are filled before showDialog(2), so onPrepareDialog reads
                    // the new values and not those of an earlier track.
                    prepareTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * TrackMetadata.empty() is compared by identity and counts as no metadata. Extra info is
     * appended to the title after two line separators.
     */
    private void prepareTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Example: null metadata or TrackMetadata.empty() gives trackTitle = item.title and an
        // empty listener section.
        boolean hasMetadata = null != metadata && metadata != TrackMetadata.empty();

        String metadataText = "";

        if (hasMetadata) {
            String crlf = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song A" give "Radio", two line
            // separators, then "Song A"; an empty song title leaves just "Radio".
            trackTitle = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            // metadata.online is used as a flag, 0 for offline and anything else for online; the
            // listener counts and bitrate fill the format arguments of their strings.
            metadataText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, metadata.bitrate)
            ;
        } else {
            trackTitle = item.title;
        }

        trackShoutcast = metadataText;
        // Artist, album and year are set to empty, so onPrepareDialog hides those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * A null value never counts as new. Otherwise the value counts as new when it differs from
     * lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return null != html && !html.equals(getLastBadHtml());
    }

    /**
     * Adopts or pushes the playlist when the audio service connects, then starts reconciliation
     * and any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Replace current playlist if not equal
            if (null != playlist && null != audioService) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no playlist or an empty one takes this activity's playlist.
                if (null == currentPlaylist || 0 == currentPlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Use the playlist object that the audio service is playing.
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Started even when the service holds a different playlist; the task then treats
                // no item as current.
                startCacheUpdate();

                // Was an autoPlay requested?
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the menu so goto_current_track is shown or hidden against the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService and bindRequested keep their values.
            audioServiceBound = false;
        }
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise the cache's path for
     * the name must exist on disk.
     */
    private boolean isFileCached(String fileName) {
        // Copied to a local, so onStop clearing the field on the main thread cannot change it
        // between the null check and the use in the background task.
        AudioCacheService service = audioCacheService;
        return null != service && null != fileName && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The text is kept so onSaveInstanceState can restore it. The view is looked up again after
     * playTrack or onStop clear it.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(statusText);
        }
    }

    /**
     * Opens the system screen for this package. The outcome arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The request is stored before the dialog opens, so onActivityResult can resume it after
        // the settings screen closes.
        pendingPermissionType = type;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:net.rendavo.dourous.salehalmaghamsi"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, first moving its current index to the
     * track the service plays. Example: the service plays "b.mp3", which sits at index 4 in the
     * reordered new playlist, so the new current index becomes 4. When the service holds no
     * playlist, the new one is pushed without any remapping.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                Playlist.prepare();

                // When the service is already on this very playlist object, no track remapping is
                // needed. Otherwise the new playlist is pushed only if it matches what the service
                // holds. A non-matching playlist returns early, and the service's playlist is left
                // untouched.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the audio service is playing within the new playlist
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The old index is kept only when the item there is still the one the service
                    // reports; otherwise the item is searched for, first as an object and then by
                    // its uri.
                    if (-1 == newIndex || !AudioItem.isSameTrack(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == newIndex) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is carried over, so the replaced playlist keeps
                // showing the state of what is actually playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks the time view up on first use; nothing is shown when the layout has no time_current
     * view.
     */
    private void setCurrentTime(String formatted) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Each call creates and runs a fresh task; only the newest is kept for onStop to cancel.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (null != cacheUpdateTask) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * The playlist's current index is set before the service is handed the playlist. Saved
     * progress of 0 or more is sent as SEEK_TO, so playback resumes where it stopped.
     */
    private void playTrack(int track) {
        if (null != playlist) {
            // The index is set even if the item lookup below fails, so the play button later
            // starts this index.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            // The item is taken from the adapter; a null adapter or item means no request is sent
            // and nothing is bound.
            item = (AudioItem) adapter.getItem(track);
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The play action is asked of the service, so the intent reaches the same service
            // class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", track);
            if (null != audioCacheService) {
                int progress = audioCacheService.getProgress(item.uri);
                // Example: saved progress 90000 adds SEEK_TO 90000; a negative value adds nothing
                // and playback starts at the beginning.
                if (progress >= 0) {
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            titleView = null;
            // The service is started as well as bound, so playback survives a later unbind.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Repeat mode goes to the service, the playlist and the shared preferences. commit() writes
     * synchronously. One Toast is reused, so quick changes replace its text instead of queueing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        // The mode is stored by its enum name under REPEAT_MODE, so reading it back needs the same
        // constant names.
        SharedPreferences prefs = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.SoundBoardActivity",
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty text, as the options menu passes, changes the mode without a toast.
        if (null != text && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage, playlist, valid index, live stream, then phone
     * capability (ringtone type only). The work itself is done by SetRingtoneService.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (null != item) {
                    // Live items are refused for all three types, and the message names the type
                    // being set.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the type are all that the service
                        // receives for the job.
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Keeps the list and seek bar in step with the audio service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from the audio service are ignored unless it is playing this activity's
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);

                // The whole list is redrawn rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position 0 is used when the extra is missing.
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (null != errorText) {
                    // Error messages replace the title text and are kept in statusText for
                    // recreation.
                    showStatusText(errorText);
                }
            }
        }
    }

    /**
     * Redraws rows and reports deletions and errors for the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0 && null != playlist) {
                    playlist.indexOf(fileName);
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                // The FROM_URI extra is matched against the playlist's uris, so a deletion from
                // another series finds -1 and shows nothing.
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (null != fileName && fileName.length() > 0 && null != playlist) {
                    // The toast is shown only when the deleted uri belongs to this playlist.
                    if (-1 != playlist.indexOf(fileName)) {
                        Toast.makeText(PodcastListActivity.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                // Only reloads of the two cache files chosen at connection rerun the
                // reconciliation.
                if (null != fileName && (fileName.equals("audio_cache.dat") || fileName.equals(getCacheFileName()))) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (null != errorText && errorText.length() > 0) {
                    // Empty messages are not shown.
                    Toast.makeText(PodcastListActivity.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts only to this series' manager, since every action it compares is built from
     * getActionPrefix().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // sameAsCurrent is worked out before the playlist field is replaced, so it
                // compares the service against the old playlist. An audio service holding no
                // playlist also counts as the same.
                boolean sameAsCurrent = null != audioService && (null == audioService.getPlaylist() || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager's current playlist becomes this activity's playlist. Shuffle mode is
                // kept, and repeat is reset to OFF.
                Playlist newPlaylist = getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // mergePlaylist runs before the adapter refresh, so the current index already
                    // points at the service's track when the rows are drawn.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    // Save playlist
                    savePlaylist();

                    // Based on the comparison with the old playlist, so the service follows the
                    // new object even when mergePlaylist returned early.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from the resource arrays.
                expandPlaylist();

            } else if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean sameAsCurrent = null != audioService && (null == audioService.getPlaylist() || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();

                    // No save here, because expandPlaylist asks the manager to save after
                    // expanding.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist is hidden even when the manager returned
                // no playlist.
                hideRefreshProgress();

            } else if ((getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {

            } else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                String statusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // The status must be a PlaylistStatus constant name, since valueOf throws on
                    // any other string.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager's current playlist is set to a freshly built, empty expander page before the
     * service is started. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), getPlaylistManagerClass());
        // The expander supplies the page's name, item class and modes; the tracks come from the
        // four resource arrays sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = getPlaylistName();
        expander.expansionSource = Playlist.ExpansionSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = getEpisodeClass().getName();
        Playlist page = expander.build();
        setCurrentPlaylist(page);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID",
                getTrackFilesResId());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID",
                getTrackTitlesResId());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                getTrackDescriptionsResId());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                getTrackTypesResId());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and then tries any pending auto-play against the
     * bound service.
     */
    private void refreshAdapter() {
        if (null == recyclerView) {
            return;
        }

        // The adapter is created on the first call only. Later calls swap the playlist and cache
        // service into the existing adapter.
        if (null == recyclerView.getAdapter()) {
            // The activity serves as click and cache listener of the new adapter; the cache
            // service may still be null here and is set later by the cache connection.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, getRowLayoutResId());
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Scrolls to the position stored by saveScrollPosition, including after a refresh, which
        // saves it first.
        restoreScrollPosition();

        if (null != playlist) {
            if (null != audioService) {
                // Auto-play fires only when the service is active, or paused on a different
                // playlist. The request is dropped either way after one attempt.
                if (autoPlayTrack >= 0) {
                    boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a service paused on another series starts the requested track,
                    // while a service paused on this playlist keeps its track and the request is
                    // dropped.
                    if (audioService.isActive() || (audioService.isPaused() && !sameAsCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !sameAsCurrent)) {
                        playTrack(0);
                    }
                }
                // autoPlayFirst is cleared whenever the service is bound, whether or not a track
                // was started.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist this class builds or adopts from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (null == result) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Negative positions are ignored. The manager's current playlist is set so the episode screen
     * opens on this playlist.
     */
    @Override
    public void onItemClick(int item) {
        if (item < 0) {
            return;
        }

        Intent intent = new Intent(this, getEpisodeClass());
        // CLEAR_TOP brings back an episode screen already in the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", item);
        setCurrentPlaylist(playlist);
        // The intent is wrapped so AdLoader may show an interstitial before the episode screen
        // starts.
        AdIntentWrapper wrapper = new AdIntentWrapper(this, intent);
        AdLoader.showInterstitial(this, wrapper);
    }

    private void restoreScrollPosition() {
        // Reads the index stored by saveScrollPosition in this activity's own preferences; 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION is stored as 0. Playback state and current track are saved with the list
     * position.
     */
    private void saveScrollPosition() {
        if (null != layoutManager) {
            // Example: rows 4 and 5 fully visible store 4.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        // playlist.state must not be null here, since name() is called on it.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist matching this one.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry is added with group = action and item id = list position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, not even the share entry.
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only the share entry can be added.
        if (null != audioCacheService) {
            // This branch covers items with nothing to download or stream: null, unplayable,
            // local, or already available in the cache. Only transport, rewind and delete are
            // offered.
            if (null == item || !item.isDownloadable() || item.isLocalFile() || audioCacheService.isAvailable(item.uri)) {
                // Items that can't be downloaded or streamed
                boolean sameAsCurrent = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = sameAsCurrent && playlist.isCurrent(position);
                AudioService.PlaybackState state = playlist.state;
                // Play is offered for every track except the current one while it plays, so a
                // paused current track offers play to resume.
                if (!current || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                // For the current track the options follow the playlist's playback state. Other
                // tracks get rewind only when they have saved progress above 0.
                if (current) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind needs a position past 0; a track at its start offers no rewind.
                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (null != item && audioCacheService.isAvailable(item.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }

            } else {
                if (downloadEnabled) {
                    CacheItem.CacheState downloadStatus = audioCacheService.getStatus(item.uri);
                    // Downloading is offered unless the item is already queued, downloading, downloaded or playing
                    if (downloadStatus != CacheItem.CacheState.QUEUED && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED && downloadStatus != CacheItem.CacheState.PLAYING) {
                        // STREAMING blocks only download-and-play; a plain download stays
                        // available while the item streams.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                if (streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING) {
                    menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                boolean sameAsCurrent = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = sameAsCurrent && playlist.isCurrent(position);
                // audioService is not null whenever current is true, since sameAsCurrent already
                // checks it.
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
        // Share is added last and does not depend on the cache service or the item's state.
        if (shareAllowed) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id -1 marks an entry not built by buildContextMenu, which is handed to super.
        int track = menuItem.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Only shows the progress dialog. onPrepareDialog(3) starts the fetch for pendingItem.
        if (groupId == CONTEXT_GROUP_INFO) {
            if (null != playlist) {
                AudioItem item = playlist.getItem(track);
                if (null != item) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if (null == playlist) {
                    break;
                }
                // Each step checks the item again, since the menu was built earlier and the
                // receivers may have replaced the playlist since.
                AudioItem item = playlist.getItem(track);
                if (null == item) {
                    break;
                }
                if (!item.isDownloadable()) {
                    break;
                }
                if (item.type.isLive()) {
                    break;
                }
                // A fresh request code keeps the pending play intents for different tracks from
                // being merged into one.
                int requestCode = IdGenerator.nextId();
                // The pending play intent names this playlist and track, and it is handed to the
                // cache service as the autoplay intent, the same role as the AUTOPLAY_INTENT extra
                // in the fallback below.
                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, track, item.title, requestCode,
                        getActionPrefix(), createLoadIntent(this, getPlaylistFileName()));
                if (null == pendingIntent) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                if (null != audioCacheService) {
                    // With the cache service bound the call is direct; otherwise the same request
                    // goes out as a DOWNLOAD intent that also starts the service.
                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item.uri);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_GROUP_DOWNLOAD: {
                if (null == playlist) {
                    break;
                }
                AudioItem item = playlist.getItem(track);
                if (null == item) {
                    break;
                }
                if (!item.isDownloadable()) {
                    break;
                }
                if (item.type.isLive()) {
                    break;
                }
                // Without a bound service the DOWNLOAD intent carries AUTOPLAY false, matching the
                // false passed to download below.
                if (null == audioCacheService) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item.uri);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.download(item.uri, false);
                }
            }
            break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                if (null == playlist) {
                    break;
                }
                if (null == audioCacheService) {
                    break;
                }
                AudioItem item = playlist.getItem(track);
                if (null == item) {
                    break;
                }
                audioCacheService.cancelDownload(item.uri);
            }
            break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM: {
                // Play and stream both go through playTrack.
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_GROUP_PAUSE: {
                boolean sameAsCurrent = null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = sameAsCurrent && playlist.isCurrent(track);
                // Pause and stop act only on the track the service is playing from this playlist.
                if (!current) {
                    break;
                }
                // The service is marked active with player type 2 before the pause request, as for
                // every other request this activity sends.
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

            case CONTEXT_GROUP_STOP: {
                boolean sameAsCurrent = null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = sameAsCurrent && playlist.isCurrent(track);
                if (!current) {
                    break;
                }
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

            case CONTEXT_GROUP_REWIND: {
                if (null == audioService || null == playlist) {
                    break;
                }
                boolean needNotifyDataSetChanged = false;
                // Rewinding the current track also seeks the player. In both cases the saved
                // progress is set to 0, so the next play starts from the beginning.
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(track);
                if (current) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                    }
                    needNotifyDataSetChanged = true;
                } else if (null != audioCacheService) {
                    audioCacheService.setProgress(playlist.getUri(track), 0);
                    needNotifyDataSetChanged = true;
                }
                if (needNotifyDataSetChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case CONTEXT_GROUP_DELETE: {
                if (null == playlist) {
                    break;
                }
                AudioItem item = playlist.getItem(track);
                if (null == item) {
                    break;
                }
                // Without a bound service the deletion goes as a DELETE intent; with one,
                // deleteCache is called directly.
                if (null == audioCacheService) {
                    Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item.uri);
                    startService(intent);
                } else {
                    audioCacheService.deleteCache(item.uri);
                }
            }
            break;

            case CONTEXT_GROUP_SHARE: {
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (null != playlist) {
                    AudioItem item = playlist.getItem(track);
                    if (null != item) {
                        String text = describeTrack(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (null != shareIntent) {
                    startActivity(shareIntent);
                }
            }
            break;

            case CONTEXT_GROUP_SET_RINGTONE:
                if (!ringtoneAllowed) {
                    break;
                }
                // WRITE_SETTINGS is secured first. Its grant returns through onActivityResult,
                // which then continues with saveWithPermission for the storage permission.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, track);
                    break;
                }
                saveWithPermission(1, track);
                break;

            case CONTEXT_GROUP_SET_NOTIFICATION:
                if (!notificationAllowed) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, track);
                    break;
                }
                saveWithPermission(2, track);
                break;

            case CONTEXT_GROUP_SET_ALARM:
                if (!alarmAllowed) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, track);
                    break;
                }
                saveWithPermission(3, track);
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceLookup.getDefaultId(this);
        }

        // This local is also true when a track info fetch was in progress. The field keeps only
        // the saved flag.
        boolean showingTrackInfo = false;

        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                showStatusText(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // Was there an autoPlay event?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the playlist manager is expanding, no new load is started. The refresh spinner is
        // shown if a refresh is pending.
        if (!isExpanding()) {

            playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while the track info dialog is open or a fetch was pending.
                // Otherwise it is 86400000 ms, which is 24 hours.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built right away from the resource arrays and needs
                // no playlist manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = getPlaylistName();
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, getTrackFilesResId(),
                        getTrackTitlesResId(), getTrackDescriptionsResId(),
                        getTrackTypesResId());
                expander.expansionSource = Playlist.ExpansionSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = getEpisodeClass().getName();
                // Built synchronously, so the list is filled before the services connect; the
                // connections then adopt or push this playlist.
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are derived from resources. After a restore the saved
            // values from above stay.
            if (null == savedInstanceState) {
                // The saved flags are kept after a restore because isExpanding() skips the
                // resource check that sets them on the other path.
                playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
                needRefreshAction = playlistExpandable;
            }
            if (isLoadingOrExpanding()) {
                showRefreshProgress();
            }
        }

        // Control the music volume button with our activity.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track info dialog and id 3 the fetch progress dialog. Both are also used
            // by showDialog, removeDialog and onPrepareDialog.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog fills this same instance each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag that onSaveInstanceState
                                // stores and onCreate reads.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            // The item is dropped too, so onSaveInstanceState stores no
                            // GettingTrackInfo and the fetch is not resumed after recreation.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            // Kept so showRefreshProgress and hideRefreshProgress can swap its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and its item dropped before the activity goes away.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // audioService is cleared only here; onStop unbinds without clearing it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to super, as do the repeat entries when there is no playlist and both
        // shuffle entries.
        boolean handled = true;

        final Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.stop:
                intent = null;
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Opens the current track only while the service plays this playlist and an index is
            // set. Otherwise a toast is shown.
            case R.id.goto_current_track: {
                Intent trackIntent = null;
                if (null != playlist && null != audioService) {
                    boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    // Example: the service plays this playlist at index 2, so the episode screen
                    // opens on track 2; index -1 shows the no_current_track toast.
                    if (sameAsCurrent && track != -1) {
                        trackIntent = new Intent(this, getEpisodeClass());
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", track);
                        setCurrentPlaylist(playlist);
                    }
                }
                if (null == trackIntent) {
                    Toast.makeText(PodcastListActivity.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                intent = trackIntent;
            }
            break;

            // The scroll position is saved first, so refreshAdapter can restore it after the new
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                intent = null;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                intent = null;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                intent = null;
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                intent = null;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                intent = null;
                break;

            case R.id.share: {
                String wrapped = "";
                // The now-playing text is used only when a track is loaded and the text differs
                // from no_track. Without the service the current playlist item is described
                // instead.
                if (null != audioService && audioService.isPrepared()) {
                    String current = audioService.getNowPlayingText();
                    if ((null != current) && (0 < current.length()) && !current.equals(getString(R.string.no_track))) {
                        wrapped = getString(R.string.listening_to, current);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (null != item1) {
                        if (wrapped.length() > 0) {
                            wrapped += " ";
                        }
                        // Example: now-playing text "Song A" and uri "a.mp3" give the listening_to
                        // text for "Song A" followed by a space and "a.mp3".
                        wrapped += item1.uri;
                    }
                } else {
                    if (null != playlist) {
                        int track = playlist.getCurrentIndex();
                        if (track != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            wrapped = describeTrack(item1);
                        }
                    }
                }
                if (wrapped.length() == 0) {
                    wrapped = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, wrapped);
                startActivity(shareIntent);
                intent = null;
            }
            break;

            default:
                handled = false;
                intent = null;
                break;
        }
        if (handled) {
            if (null != intent) {
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again during a
     * configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so refreshAdapter can scroll back to the first fully visible row.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section is shown only when its text is non-empty. Otherwise the heading,
                // line and text are all hidden.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        // A null or empty title shows the track_has_no_title text instead of
                        // hiding the section.
                        textView.setText(null != trackTitle && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackArtist && trackArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackAlbum && trackAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackYear && trackYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackShoutcast && trackShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackDescription && trackDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout, hence the post.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // With nothing to fetch the progress dialog is removed. The removal is posted
                // rather than done inside prepare.
                if (null == pendingItem) {
                    if (null != handler) {
                        handler.post(createTrackInfoError());
                    }
                    break;
                }

                // Live streams are fetched only when their uri differs from lastBadHtml. Otherwise
                // the dialog opens with empty metadata.
                final AudioItem item = pendingItem;
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The Fetcher gets the uri; its callback either marks the uri bad or opens
                        // the dialog with the loaded metadata.
                        Fetcher task = new Fetcher(createMetadataCallback(item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener callback = createTrackInfoListener(item);

                    if (item.isLocalFile()) {
                        // Local items are read from the app's assets through a file descriptor;
                        // remote items are fetched by uri below.
                        AssetFetchTask task = new AssetFetchTask(callback);
                        this.pendingTask = task;
                        try {
                            String location = item.uri;
                            String prefix = playlist.folder;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (null != prefix && !"".equals(prefix)) {
                                location = prefix + "/" + location;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(location);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (null != handler) {
                                // The dialog still opens, with the item's own title and
                                // description and no tags.
                                handler.post(createTrackInfoFallback(item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        this.pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (null != playlist && null != audioService) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                // Example: the service plays this playlist at index 2, so the entry is visible;
                // another playlist or index -1 hides it.
                visible = sameAsCurrent && track != -1;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveWithPermission and map to the three ringtone types, using the
     * track index stored then. The pending request is cleared after every result, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial or an empty result array only drops the stored request.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // EXPANDED status triggers another expansion, and SAVED status a load with a 24 hour
        // maximum age.
        if (playlistExpandable) {
            AdLoader.hide();
            // Any other status starts nothing.
            PlaylistStatus status = readStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys must match those read in onCreate, including the "LastBad7Html" spelling.
        if (null != pendingItem) {
            // Saved only while a fetch is pending, so onCreate treats the info flow as active only
            // then.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the info dialog is showing. Otherwise the last
        // known value is kept.
        if (showingTrackInfo && null != trackInfoView) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (null != trackInfoScroller) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested blocks a second bind before the connection callback arrives. playTrack
        // sets it too.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 2 is only the bind intent here; the service is
            // bound, not started.
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            // Already bound, so the cache files are selected again in the same order as on
            // connection.
            if (null != audioCacheService) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge(getCacheFileName());
            }
        }

        // Receivers are registered once and set to null in onStop, so each onStart registers them
        // anew.
        if (null == audioCacheReceiver)
        {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Built from getActionPrefix(), so each series listens only to its own manager's
            // broadcasts.
            IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getActionPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }

        if (null != cacheUpdateTask) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceBound) {
            // bindRequested is reset only here, after a bound service is unbound, so the next
            // onStart can bind again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // The adapter drops the cache service before the reference is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            // The adapter stops reading cache states before the service reference is dropped
            // below.
            adapter.setCacheService(null);
        }

        // The save is requested before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (null != audioCacheReceiver) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Hidden on every stop; onCreate or onRestart show it again when a load or expansion
        // starts.
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int toolbarColor) {
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. The stored request resumes only if both
        // the type and the track are still set.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        // Check if user granted permission to write to settings or not
        {
            if (canWriteSettings()) {
                // got permission.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    // Resumes with the storage permission step, which may show its own dialog or
                    // call setRingtone at once.
                    saveWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // A refused grant drops the stored request, so a later permission result cannot
                // act on it.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount is refused too.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Without a menu item yet, showProgress stays true, so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void showRefreshProgress() {
        boolean startAnimation = true;
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.progress_action_view);
            startAnimation = false;
        }
        showProgress = startAnimation;
    }

    private void hideRefreshProgress() {
        if (null != refreshItem) {
            // A null action view brings back the entry's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        showProgress = false;
    }

    /**
     * The manager's current playlist is set before the save request, so the service writes this
     * playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.SAVE",
                null, this, getPlaylistManagerClass());
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        final Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                // The play button hands the service this playlist every time, even when it is
                // playing another series.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist.
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX",
                        null != playlist ? playlist.getCurrentIndex() : 0);
                // The player type is put on the intent as well as on the service field.
                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                startService(intent);
            } else {
                return;
            }

            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (null != audioService) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }

        } else if (id == R.id.stop) {
            if (null != audioService) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }

        } else if (id == R.id.prev) {
            // When the service plays this playlist, the step goes to the service. Otherwise only
            // the local index moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.next(Playlist.ExpansionSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS becomes
            // OFF, each step with its own toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String text = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, text);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, text);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, text);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        // Built by lower-casing "Podcast" and appending "_event".
        String name = "Podcast";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }
}
