/*
 * Shows a podcast episode list in a RecyclerView and connects it to three services: a bound audio
 * playback service, a bound and started audio cache service, and a playlist manager service that
 * loads, expands and saves the list file. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so every callback that
 * reads audioService or audioCacheService has to allow for null. Receiver callbacks and the
 * background CacheSyncTask keep the shared playlist field, the cache entry states and the adapter
 * rows in step. Context menu entries carry the action in their group id and the track index in
 * their item id. Dialog 3 runs a metadata fetch whose callback fills the trackInfo fields and
 * opens dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and is passed three times to the
 * PlaylistAdapter constructor in refreshList, which is how row clicks and cache callbacks come
 * back here.
 */
public class Podcast31241 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.CacheListener
{
    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only runs while the activity is started and its views and fields are set
     * up.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service holds the same list as this screen, so
            // events about another list never move this screen's seek bar, status line or rows.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);

                // A state change can alter the play indicator of any row, so all rows are redrawn
                // rather than a single one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is only touched while one is attached; onStop clears the field. The
                // position extra defaults to 0, and the same value sets the bar and, formatted by
                // TimeFormatter, the time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the status line as it was; a present one is shown and
                // also kept in statusText, so it is saved with the instance state.
                String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the cache service's local broadcasts while the activity is started. Changes are
     * shown by redrawing the whole list, not by updating single rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // A status change may concern any cached uri in the list, so every row is redrawn.
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast only appears when the deleted uri belongs to this screen's
                // list; missing or empty uris are ignored, as are uris of other lists.
                String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null && playlist.indexOf(fromUri) != -1)
                    {
                        Toast.makeText(Podcast31241.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this activity selects and merges, in onStart and on
                // connecting to the cache service, count here; a load of any other cache file is
                // ignored.
                String fileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31241_cache.dat")))
                {
                    // A new sync pass checks the freshly loaded cache entries against the disk and
                    // the playback state. The reference is kept in the field so onStop can cancel
                    // it.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    // The rows are redrawn at once with the loaded entries; the sync pass redraws
                    // them again later if it changes anything.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty or missing messages are dropped, so no blank toast appears.
                String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast31241.this,
                            message,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which setRingtoneFor
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a finished load or expansion replaces the screen's list, a
     * failed load falls back to expanding from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list field is replaced: true when the service is bound and
                // either holds no list or holds the same list as the one about to be replaced.
                // Only then is the new list pushed into the service below.
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSamePlaylist = false;
                }
                // The loaded list starts with repeat off and with the shuffle mode from
                // currentShuffleMode, whatever modes it carried before.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                // The manager hands its result over through its static current playlist, not
                // through the intent extras; a null result leaves the screen unchanged.
                Playlist list = Podcast31241_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // attachPlaylistToService runs before the refresh so the new list already
                    // carries the service's current index and playback state when its rows are
                    // drawn.
                    attachPlaylistToService(playlist);
                    refreshList();
                    // A successful load is written back at once through the manager's SAVE action.
                    requestSave();

                    if (isSamePlaylist)
                    {
                        // Player type 2 is the value this screen sets everywhere it hands a list
                        // to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu depends on the list, for example whether the
                    // go-to-current-track item is visible, so it is rebuilt.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which PLAYLIST_EXPANDED or an
                // expansion error stops.
                expandPlaylist();
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for a load, taken against the list that is about to be
                // replaced.
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                Playlist list = Podcast31241_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Unlike the load case no save request is sent here, because the expand intent
                    // already asks the manager to save after expanding.
                    attachPlaylistToService(playlist);
                    refreshList();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist is stopped whether or not a list arrived.
                stopRefreshSpinner();
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus constant; a missing extra is
                // ignored.
                String statusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not one of
                    // the PlaylistStatus constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Only an expansion failure ends the refresh here; other error
                            // statuses leave the spinner as it is.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Static, so it is shared by every instance; buildContextMenu offers the download entries only
     * while it is set.
     */
    private static boolean downloadActionsEnabled;

    /**
     * Wraps the play intent in a service PendingIntent, used as the action to run after a download
     * finishes. Calls must pass distinct request codes, because PendingIntents that differ only in
     * their extras count as equal and flags 0 would return the earlier one with its old track; the
     * caller passes IdGenerator.nextId().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        PendingIntent pendingIntent;

        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);

        pendingIntent = PendingIntent.getService(
                context,
                requestCode,
                serviceIntent,
                0);

        return pendingIntent;
    }
    /**
     * Builds the AudioService PLAY intent for one track: track index, player type 2, the list id
     * when a list is given, the manager's action prefix, and the title when it is non-empty. It
     * also carries a pending LOAD request for the playlist file, built by the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent serviceIntent;

        serviceIntent = new Intent(
                "net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_ID", playlist.id);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31241_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
            serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TITLE", trackTitle);

        String playlistFilename = "Podcast31241_playlist.json";
        Intent loadIntent = Podcast31241_PlaylistManager.createLoadIntent(context, playlistFilename);
        // A fresh request code keeps this load PendingIntent separate from earlier ones for the
        // same file.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                IdGenerator.nextId(),
                loadIntent,
                0);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return serviceIntent;
    }

    /**
     * Builds share text for one item: the title, then in parentheses whichever of artist, album
     * and release date are present, then the uri, all wrapped in the listening_to string. For
     * title Ep 1, artist Ann and no album or date the inner text is Ep 1 (Ann) followed by a space
     * and the uri; with no title only the uri is used; with neither the inner text is empty.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackDescription ="";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                trackDescription = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String releaseDate = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                // Parentheses are only added when at least one of the three parts is present; the
                // chain below puts a comma and space before each part that follows another.
                if (hasArtist || hasAlbum || hasReleaseDate)
                {
                    trackDescription += " (";
                    if (hasArtist)
                    {
                        trackDescription += artist;
                        if (hasAlbum)
                            trackDescription += ", " + album;
                        if (hasReleaseDate)
                        {
                            // The release date string is parsed by DateParser and shown as an
                            // abbreviated date formatted for the device locale.
                            Date date = DateParser.parse(releaseDate);
                            trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasReleaseDate)
                        {
                            Date date = DateParser.parse(releaseDate);
                            trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasReleaseDate)
                    {
                        Date date = DateParser.parse(releaseDate);
                        trackDescription += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackDescription += ")";
                }
                // The title is non-empty in this branch, so the uri is always separated from it by
                // one space.
                if (trackDescription.length() > 0)
                    trackDescription += " ";
                trackDescription += audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // Without a title the uri stands alone and no artist, album or date is shown.
                trackDescription = audioItem.uri;
            }
        }

        // A null item also reaches this line, giving the listening_to string with empty inner
        // text.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the audio
     * service is playing, then redraws the rows if anything changed. It is started when either
     * service connects or a cache file is loaded, and onStop cancels it; both loops check
     * isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Copied to a local once, so onStop clearing the field mid-run does not change which
            // service the loop uses.
            final AudioCacheService audioCacheService = Podcast31241.this.audioCacheService;
            boolean changed = false;
            // Check downloaded files against the disk, start queued downloads
            // and mark the track that is playing with its playback state
            if (playlist != null && audioCacheService != null)
            {
                // When this is false no file is checked and exists stays false: retained entries
                // lose their retained flag and downloaded entries fall back to NONE.
                boolean cacheIsEnabled = StorageUtils.isAutoDeleteEnabled();
                boolean autoDownloadIsEnabled = StorageUtils.isAutoDownloadEnabled();
                // With the audio service bound the pass also updates play states; without it only
                // the disk checks in the else branch run.
                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list no row here counts as playing, because
                    // each item is compared with an empty item.
                    AudioItem nowPlayingItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The list size is read once; a null item is skipped.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(nowPlayingItem);
                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A retained entry keeps its flag only while its file is still on
                            // disk; otherwise the flag is cleared and the pass reports a change.
                            if (cacheItem.retained)
                            {
                                boolean exists = false;
                                if (cacheIsEnabled && audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cacheFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        exists = cacheFile.exists();
                                    }
                                }
                                if (!exists)
                                {
                                    audioCacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (cacheIsEnabled && audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cacheFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        exists = cacheFile.exists();
                                    }
                                }
                                if (exists)
                                {
                                    audioCacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cache item fetched above. QUEUED entries
                            // are started here when auto download is on, but only for remote items
                            // that are not live streams.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownloadIsEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLive())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked as playing or streaming after playback moved
                                // to another row or list is reset to STOPPED.
                                if (!isSamePlaylist || !isPlaying)
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The row the service is playing gets its state from the service:
                        // STREAMING or PLAYING while it plays, PAUSED when paused. This runs
                        // whether or not the item has a cache entry.
                        if (isSamePlaylist && isPlaying)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same disk checks as above, without any play-state updates since no service
                    // is bound.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained)
                            {
                                boolean exists = false;
                                if (cacheIsEnabled && audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cacheFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        exists = cacheFile.exists();
                                    }
                                }
                                if (!exists)
                                {
                                    audioCacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if (cacheIsEnabled && audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String cacheFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        exists = cacheFile.exists();
                                    }
                                }
                                if (exists)
                                {
                                    audioCacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread; a cancelled pass or one that changed nothing leaves the rows
            // alone.
            if (!isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    /**
     * Current sync pass, replaced each time one starts and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills its views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with the instance state and reapplied after the
     * dialog is laid out; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, set by showTrackInfoDialog and kept in the saved instance state so
     * a recreated activity can show the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from choosing track info until the fetch result
     * or a failure, and a restored non-null value counts as the dialog being shown.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned no metadata; asking again for the same
     * uri skips the fetch. Volatile because it is written in the fetch callback.
     */
    volatile String lastBadHtml;

    /**
     * True when the list comes from a playlist file kept by the manager; it decides whether the
     * list is loaded, refreshed on restart and saved in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * -1 until onCreate asks ResourceLookup for the default id; used for the fallback share text.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null while no menu exists or when the refresh action was removed. The
     * spinner helpers only act on it when set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Ringtone request waiting for a permission answer: request code 1, 2 or 3 and the track
     * index. Both are -1 when nothing is pending, and they are set and cleared together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it then and the flag is cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and kept across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; saved so the recreated activity can tell that it was
     * showing.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the rows. It can be replaced by the manager's list after a load or expansion,
     * and by the service's own instance when the service already holds the same list.
     */
    private Playlist playlist;
    private PlaylistHolder adapterSource;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private int swatchColor;

    /**
     * Single toast reused for repeat mode messages, so a new message replaces the old one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int defaultX = -536870913;
    private int defaultY = -536870913;

    /**
     * Reset from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Each service has a bound flag and a bind-requested flag; together they keep onStart from
     * binding twice while a connection is pending, and onStop resets both after unbinding.
     */
    private boolean cacheServiceBoundFlag = false;
    private boolean cacheServiceBindRequested = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so its runnables run there; dialog work from
     * fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Bound playback service; null until the connection callback and again after onDestroy.
     * onServiceDisconnected clears only the bound flag, not this reference.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Screen rotation read once in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last status line, saved with the instance state and shown again in onCreate.
     */
    private String statusText;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the context and options
     * menus; all five start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareItemAllowed = false;
    private boolean shareActionAllowed = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is played at most
     * once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the event name podcast_event from the activity type.
     */
    private static String logEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31241_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /**
     * Asks the shared ParentChecker, with the key material, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Class names for parent navigation come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list view, restores dialog, status and spinner state from a saved bundle, then
     * either asks the playlist manager to load the list or builds it straight from resource
     * arrays. The restore must come first, because the restored track info flags decide the
     * maximum load age below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the broadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31241_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ResourceLookup.getDefaultId(this);

        // Local flag that also turns true when a track info fetch was in progress, while the field
        // keeps only the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown again and stored back into the field by
            // setStatusText.
            if (statusText != null)
                setStatusText(statusText);

            // The deferred spinner flag is restored so onCreateOptionsMenu can start the spinner
            // once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not busy the list source is chosen now; otherwise a load or
        // expansion started earlier will report through PlaylistManagerReceiver.
        if (!Podcast31241_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast31241_track_types,
                    R.array.Podcast31241_track_files);
            // An expandable list is read from the manager's playlist file; any other list is built
            // right here from resource arrays.
            if (playlistExpandable)
            {
                // 86400000 ms is one day, so a saved list up to a day old is accepted. While the
                // track info dialog is shown or being fetched the limit passed is 0 instead.
                long maxTimeSinceLastLoad = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxTimeSinceLastLoad);
            }
            else
            {
                // The list is built in place from the parallel track resource arrays, with the
                // name, item class and repeat off, and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast31241/podcast_playlist_18";
                playlistExpander = playlistExpander.addTracks(
                        this,
                        R.array.Podcast31241_track_files,
                        R.array.Podcast31241_track_titles,
                        R.array.Podcast31241_track_descriptions,
                        R.array.Podcast31241_track_types);
                playlistExpander.expansionSource = Playlist.ExpansionSource.MANUAL;
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "net.rendavo.dourous.salehalmaghamsi.Podcast31241_Episode";
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable check is repeated; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast31241_track_types,
                        R.array.Podcast31241_track_files);
            // A running expansion gets its spinner back; startRefreshSpinner defers it when the
            // menu is not built yet.
            if (Podcast31241_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display can be null; the rotation then stays -1.
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
    }
    /**
     * On return from the stopped state an expandable list is refreshed according to the status the
     * manager recorded: EXPANDED triggers a new expansion and SAVED a load accepting a list up to
     * one day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Podcast31241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxTimeSinceLastLoad = 86400000L;
                loadPlaylist(maxTimeSinceLastLoad);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a pending info fetch so its callback does not post dialog work for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Opens the episode screen for the tapped row. The list is shared through the manager's static
     * current playlist rather than the intent, so the episode screen works on this same list
     * object. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        Intent serviceIntent;
        serviceIntent = new Intent(this, Podcast31241_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack and removes any activities
        // above it.
        serviceIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        serviceIntent.putExtra("TRACK_INDEX", position);

        Podcast31241_PlaylistManager.setCurrentPlaylist(
                playlist);

        // The launch goes through AdLoader, which can show an interstitial before the episode
        // screen starts.
        AdLoader.showInterstitial(this, new AdIntentWrapper(this, serviceIntent));
    }
    /**
     * Handles the player buttons. Play, pause and stop go to the bound service and do nothing
     * without it; previous and next go to the service only while it holds this list, otherwise
     * they move the list's own cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this list before the play request, so the TRACK_INDEX extra
                    // indexes into this list; 0 is sent when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    intent.putExtra(
                            "net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE",
                            2);

                    startService(intent);
                    logEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Uses the same check as the broadcast receiver: the service must hold this list,
                // whether or not it is playing.
                if (isPlaylistPlaying())
                {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without a service on this list only the highlighted current row moves;
                    // nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The manual expansion source is passed when stepping forward by hand.
                    playlist.next(Playlist.ExpansionSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = mode == Playlist.ShuffleMode.SHUFFLE ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each; a missing list or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu. The share action is pinned to the bar when allowed and removed
     * otherwise, and the refresh item is kept only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionAllowed)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The item is kept for the spinner helpers, and a spinner requested before the menu
            // existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            // Clearing the field makes later spinner requests defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is only captured while the info
     * dialog is shown and its view exists; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
     * the ringtone flow continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playback service and the cache service once each and registers the receivers. The
     * cache service is also started, so it keeps running after onStop unbinds it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind-requested flag blocks a second bind while the first connection is still
        // pending.
        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;

            final Intent intent = new Intent(
                    "net.rendavo.dourous.salehalmaghamsi.audio.action.START",
                    null,
                    Podcast31241.this,
                    AudioService.class);
            // The START intent tells the service this screen's player type before the connection
            // exists.
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBoundFlag && !cacheServiceBindRequested)
        {
            cacheServiceBindRequested = true;
            final Intent intent = new Intent(
                    "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);
            // BIND_IMPORTANT marks the cache service as important to this client while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBoundFlag && audioCacheService != null)
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Podcast31241_cache.dat");
        }
        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and clears it, so start and stop stay paired and no receiver is registered twice.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Tears down in a fixed order: save the list, cancel the sync pass, unbind playback, detach
     * the cache service from the adapter, save the cache, unbind it, then unregister the
     * receivers. The adapter is detached first so its rows stop using the service before it is
     * unbound.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast31241_PlaylistManager.isSavingOrExpanding(this))
            requestSave();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            ((PlaylistAdapter)adapter).setCacheService(null);
        }

        // Runs before the unbind below, while audioCacheService still refers to the bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBoundFlag)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBoundFlag = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views are looked up again on next use; a null seek bar makes position updates
        // skip it.
        trackTitleText = null;
        seekBar = null;
        // Also clears any deferred spinner start.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no swatch colour; the last valid one is kept.
        if (primaryColor != -1)
        {
            swatchColor = primaryColor;
        }
    }

    /**
     * True when the service is bound and holds the same list as this screen, whether or not
     * anything is playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * False for a null uri and for the uri of the last live stream whose info fetch returned
     * nothing.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Finds the time view on first use and caches it; nothing happens when the layout has no such
     * view.
     */
    private void setTimeCurrentText(String text)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Also stores the text in statusText so it survives recreation; the track title view shows it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and the list and stores its enum name under REPEAT_MODE
     * in the preferences file named after SoundBoardActivity. A null or empty message sets the
     * mode silently, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            // The toast is created once and reused; setting new text on it replaces the old
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(Podcast31241.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Plays a row: moves the list cursor, hands the list to the service and starts the play
     * action, resuming from the stored progress when it is 0 or more. The item comes from the
     * adapter, so nothing plays without an adapter or a service, though the cursor has still
     * moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(item.uri);
                // A negative stored progress means none, and the track starts from the beginning.
                if (position >= 0)
                {
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // The title view is looked up again on the next status update.
            trackTitleText = null;
            // If the service is not bound yet, the same play intent is also used to bind it.
            if (!audioServiceBound)
            {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Storage step of the ringtone flow, which needs WRITE_EXTERNAL_STORAGE. The request code and
     * track are kept as pending so the permission answer, arriving in onRequestPermissionsResult
     * under the same code, can finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When a rationale is due it is shown first; both dialog buttons share one listener,
            // so it switches on the button pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The pending request code 1, 2 or 3 is used so
                                // onRequestPermissionsResult maps it to the right ringtone type.
                                ActivityCompat.requestPermissions(Podcast31241.this,
                                        new String[]{permission},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other answer drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the rationale with back drops the pending request too.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showRationaleDialog(
                        message,
                        ok,
                        onCancel);
            }
            else
            {
                // Passes the request code 1, 2 or 3 straight through for the same mapping.
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode)
            {
                case 1:
                {
                    setRingtoneFor(trackIndex, 1);
                    break;
                }
                case 2:
                {
                    setRingtoneFor(trackIndex, 2);
                    break;
                }
                case 3:
                {
                    setRingtoneFor(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            // Cleared after handling so a later permission result does not repeat it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to load the list file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. The max age is passed through unchanged; onCreate passes one day or 0,
     * and onRestart one day.
     */
    private void loadPlaylist(long maxTimeSinceLastLoad)
    {
        Intent serviceIntent;

        serviceIntent = new Intent(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.action.LOAD",
                null,
                Podcast31241.this,
                Podcast31241_PlaylistManager.class);
        String playlistFilename = "Podcast31241_playlist.json";
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceLastLoad);

        startService(serviceIntent);
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays and to save it
     * afterwards. A list with the name, modes and item class but no tracks added here is set as
     * the manager's current playlist first; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent;

        serviceIntent = new Intent(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast31241_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast31241/podcast_playlist_18";
        builder.expansionSource = Playlist.ExpansionSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "net.rendavo.dourous.salehalmaghamsi.Podcast31241_Episode";
        Podcast31241_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31241_track_files);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31241_track_titles);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31241_track_descriptions);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31241_track_types);
        String playlistFilename = "Podcast31241_playlist.json";
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    /**
     * Shows a message with OK and Cancel; both buttons go to the same listener, which tells them
     * apart by its which argument, and dismissing with back goes to onCancelListener.
     */
    private void showRationaleDialog(
            String rationale,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Points the adapter at the current list and cache service, restores the scroll position, then
     * runs any pending auto-play. The adapter is created on the first call, with this activity
     * passed for its listener roles.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast31241));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                // The cache service is only set when bound; otherwise the adapter keeps whatever
                // it had.
                if (audioCacheService != null)
                {
                    ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
                }
            }
        }

        // Scrolling happens after the adapter has the new list, so the saved row index applies to
        // it.
        restoreListPosition();
        if (playlist != null)
        {
            if (audioService != null)
            {
                // A requested track is only auto-played while the service is active, or paused
                // on a different list. The request is consumed either way, so it never fires
                // twice.
                if (autoPlayTrack >= 0)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isActive() ||
                            ((audioService.isPaused() && !isSamePlaylist)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isActive() ||
                            (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }
    /**
     * Saves the first fully visible row under listIndex, 0 when no row is fully visible, plus the
     * list's state name and current track. getPreferences is private to this activity.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * Only listIndex is read back; a missing value scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisibleItemPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItemPosition);
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * First step of the ringtone flow when system settings cannot be written: stores the pending
     * request and, once the user agrees, opens the system screen for this package with request
     * code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.rendavo.dourous.salehalmaghamsi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showRationaleDialog(
                message,
                ok,
                onCancel);
    }

    /**
     * Starts SetRingtoneService for one track after these checks: storage mounted, list present,
     * valid index, not a live stream, and for type 1 a phone radio. Each failed check shows a
     * toast and returns.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean cellular = hasCellular();
                    // Type 1 is refused on a device without telephony.
                    if (!cellular && ringtoneType == 1)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_ITEM", item);
                    // The list folder goes along with the item; for local items the uri is
                    // relative to it, as the asset path built in onPrepareDialog shows.
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts a device as cellular unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as cellular.
     */
    private boolean hasCellular()
    {
        boolean isCellular = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null)
        {
            if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                isCellular = false;
        }
        return isCellular;
    }

    /**
     * Maps the ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId = 0;
        switch (ringtoneType)
        {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Shows the progress view in the refresh item. Without the item the request is remembered in
     * startProgressWhenReady, which onCreateOptionsMenu acts on once the menu exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.progress_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the progress view and any deferred start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to save the list file. The intent carries only the file name; the list
     * itself goes through the manager's static current playlist, set here before the request.
     */
    private void requestSave()
    {
        Intent serviceIntent;

        serviceIntent = new Intent(
                "net.rendavo.dourous.salehalmaghamsi.Podcast31241.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast31241_PlaylistManager.class);
        String playlistFilename = "Podcast31241_playlist.json";
        serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", playlistFilename);
        Podcast31241_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    // Carries the current track and playback state of the service's playlist over to a newly loaded one
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Nothing changes without a bound service or a new list; a service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds the new list object, it keeps its own index and
                // only the playback state is copied. Otherwise the new list must be
                // the same as the service's, or the method returns and leaves the service
                // untouched.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service list's index 4 no longer points to the item being
                    // played. The item is then looked up in the new list, first as an item and
                    // then by uri, and only a valid result is applied as the new list's index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(nowPlayingItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied in both cases.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called from a fetch callback with the item and its metadata, which may be null or empty. The
     * work is posted to the handler, which removes the progress dialog, fills the trackInfo fields
     * and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutCast = "";
                    // Empty metadata is the shared TrackMetadata.empty() instance, compared by
                    // reference.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String newline = System.getProperty("line.separator");
                        // A song title reported by the stream goes below the item title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // The Shoutcast block lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        shoutCast += getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newline;
                        shoutCast += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) +
                                newline;
                        shoutCast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutCast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutCast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are cleared, so those sections are hidden in dialog
                    // 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set, because onPrepareDialog reads
                    // them.
                    showDialog(2);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * trackInfoView; for dialog 3 it starts the metadata fetch whose callback leads to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // An empty title is replaced by the track_has_no_title text.
                        title.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its text is
                    // non-empty and hidden with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine2 = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine2 != null)
                            albumLine2.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine2 != null)
                            albumLine2.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after layout, when the
                                // scroll view knows its content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Set by the context menu's track info entry before dialog 3 is shown.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // A live stream is queried with Fetcher. If the last query for this uri
                // returned nothing, the info dialog opens straight away with empty metadata
                // instead.
                if (audioItem.type.isLive())
                {
                    if (differsFromLastBadHtml(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata)
                            {
                                // A result clears the failed-uri mark; a null result marks this
                                // uri, so the next request for it opens the dialog without
                                // fetching.
                                if (metadata != null)
                                {
                                    lastBadHtml = null;
                                }
                                else
                                {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfoDialog(audioItem, metadata);
                            }
                        };
                        // Fetcher is given the callback and the stream uri, and is kept in
                        // trackInfoTask so cancelling dialog 3 can stop it.
                        Fetcher shoutcastInfoTask = new Fetcher(callback);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // The last fetch for this uri returned nothing, so the dialog opens at
                        // once with empty metadata.
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Non-live items use one callback that opens the dialog with whatever metadata
                    // arrives.
                    final AudioItem localAudioItem = audioItem;
                    gettingTrackInfo = audioItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onTrackInfo(final TrackMetadata metadata)
                        {
                            showTrackInfoDialog(localAudioItem, metadata);
                        }
                    };
                    // Local files are read from the app assets at folder/uri, or at uri alone when
                    // the folder is null or empty.
                    if (audioItem.isLocalFile())
                    {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
                        trackInfoTask = assetFetchTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            String path = uri;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                            assetFetchTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and, on the handler's thread,
                            // the progress dialog is removed and an error toast shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showingTrackInfo = false;
                                        Toast.makeText(
                                                Podcast31241.this,
                                                R.string.error_unable_to_open_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote files are handed by uri to MetadataTask.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // No item was chosen, so only an error toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(
                                    Podcast31241.this,
                                    R.string.error_unable_to_get_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    /**
     * Creates dialog 3, an indeterminate progress dialog whose cancel stops the fetch, and dialog
     * 2, the track info view with an OK button. Created dialogs are reused until removeDialog,
     * which showTrackInfoDialog and the cancel handler call for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelLinstener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with back stops a running fetch and clears its item, so no
                        // info dialog follows.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelLinstener);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Podcast31241.this);
                // Kept in the field so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing by OK or back clears the flag, so a recreated activity
                                // no longer treats the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the track index, which onContextItemSelected decodes. Remote items not yet available
     * in the cache get download, cancel and stream entries; local or cached items get play and
     * delete; both get pause, stop and rewind by state.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, final int index)
    {
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service only the share entry can be added.
            if (audioCacheService != null)
            {
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isAvailable(item.uri))
                {
                    if (downloadActionsEnabled)
                    {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                            // Download is offered unless the uri is already queued, downloading,
                            // downloaded or playing; download and play is also hidden while it
                            // streams.
                            if (cacheState == CacheItem.CacheState.QUEUED ||
                                    cacheState == CacheItem.CacheState.DOWNLOADING ||
                                    cacheState == CacheItem.CacheState.DOWNLOADED ||
                                    cacheState == CacheItem.CacheState.PLAYING)
                            {
                                canDownload = false;
                            }
                            else
                            {
                                canDownload = true;
                            }
                        }
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(
                                        11,
                                        index,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    12,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean downloading = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        // Cancel is offered only while a download is in progress.
                        if (cacheState == CacheItem.CacheState.DOWNLOADING)
                        {
                            downloading = true;
                        }
                    }
                    if (downloading)
                    {
                        menu.add(
                                13,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String uri2 = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri2);
                        // Streaming is offered unless the uri already streams, downloads, is
                        // downloaded or plays.
                        if (cacheState == CacheItem.CacheState.STREAMING ||
                                cacheState == CacheItem.CacheState.DOWNLOADING ||
                                cacheState == CacheItem.CacheState.DOWNLOADED ||
                                cacheState == CacheItem.CacheState.PLAYING)
                        {
                            canStream = false;
                        }
                        else
                        {
                            canStream = true;
                        }
                    }
                    if (canStream)
                    {
                        menu.add(
                                14,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds this list and the row is the
                    // list's current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    // Pause appears only while the service actually plays this row.
                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(
                                16,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(
                                17,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0 in the service; a row that is not current
                        // uses its stored progress in the cache instead.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                    18,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(
                                18,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    // This branch reads the play state from the list, not from the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // This branch reads the list's own state. Play is offered unless this
                    // row is current and Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(
                                15,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        // Pause is offered while the current row plays or is still preparing.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(
                                    16,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(
                                    17,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                    18,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(
                                18,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds the file.
                    if (item != null && audioCacheService.isAvailable(item.uri))
                    {
                        menu.add(
                                19,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row when sharing is allowed, even without the cache
            // service.
            if (shareItemAllowed)
            {
                menu.add(
                        4,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches a context entry: the group id picks the action and the item id is the track index
     * set by buildContextMenu. Unknown groups and the item id -1 go to the superclass; handled
     * groups return true even when their own checks do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1, 2 and 3 start the ringtone, notification and alarm flows: through the
                // write-settings screen first when needed, otherwise straight to the storage
                // permission step.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, menuItemId);
                        else
                            requestWriteSettingsPermission(1, menuItemId);
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, menuItemId);
                        else
                            requestWriteSettingsPermission(2, menuItemId);
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, menuItemId);
                        else
                            requestWriteSettingsPermission(3, menuItemId);
                    }
                    break;
                }
                // Group 4 shares the row's label, built by buildTrackLabel with its uri, through
                // an ACTION_SEND chooser of plain text.
                case 4:
                {
                    if (shareItemAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null)
                            {
                                String trackDescription = buildTrackLabel(audioItem);
                                if (trackDescription.length() == 0)
                                    trackDescription = getString(R.string.listening_to,
                                            ResourceLookup.getName(this, themeId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(
                                        Podcast31241.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    Podcast31241.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        // No share activity starts when the item or the list was missing; a toast
                        // was shown instead.
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 6 opens the progress dialog, whose preparation starts the info fetch for
                // gettingTrackInfo.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: a PendingIntent for the play action, with a fresh request
                // code, goes to the cache service to fire after the download. Without a bound
                // cache service the same request goes as a DOWNLOAD intent, which also starts the
                // service.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        // Only remote items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                        {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent playPendingIntent = buildPlayPendingIntent(
                                    Podcast31241.this,
                                    playlist,
                                    menuItemId,
                                    audioItem.title,
                                    requestCode);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    final Intent intent = new Intent(
                                            "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                                    intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                logEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Podcast31241.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }
                // Download only, for remote items that are not live streams; no autoplay action is
                // attached.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                        {
                            if (audioCacheService == null)
                            {
                                final Intent intent = new Intent(
                                        "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(menuItemId);
                        if (item2 != null)
                            audioCacheService.cancelDownload(item2.uri);
                    }
                    break;
                }
                // Stream and play both go through playTrack, which also stores the index as the
                // list's current track.
                case 14:
                case 15:
                {
                    playTrack(menuItemId);
                    logEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the service's current track of this list; the entry
                // for another row does nothing.
                case 16:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Podcast31241.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Podcast31241.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind: the current track seeks to 0 and its stored progress is reset; any other
                // row only has its stored progress reset, which needs the cache service. The rows
                // are redrawn after either.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(
                                        playlist.getUri(menuItemId), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getUri(menuItemId), 0);
                            rewound = true;
                        }
                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service directly, or as a DELETE intent that also
                // starts the service when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                final Intent intent = new Intent(
                                        "net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * The go-to-current-track item is visible only while the service holds this list and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean isPlaylistSame = false;
            boolean isCurrentTrack = false;
            if (playlist != null)
                isPlaylistSame = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isPlaylistSame && index != -1)
                isCurrentTrack = true;
            menuItem.setVisible(isCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Opens the episode screen for the current track, sharing the list through the manager
            // as onItemClick does; without a current track only a toast is shown.
            case R.id.goto_current_track:
            {
                boolean isPlaylistSame = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null)
                {
                    isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                if (isPlaylistSame && currentTrackIndex != -1)
                {
                    Intent serviceIntent;
                    serviceIntent = new Intent(this, Podcast31241_Episode.class);
                    serviceIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    serviceIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast31241_PlaylistManager.setCurrentPlaylist(
                            playlist);
                    startActivity(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, so restoreListPosition can return to it after
            // the expanded list arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text: the service's now-playing text, unless it equals no_track, plus the
            // playing item's uri when the service is prepared; otherwise the label of the list's
            // current track; as a last resort a listening_to text built from
            // ResourceLookup.getName.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Stops through the service's own stop action; the item counts as handled even without
            // a service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast31241.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                handled = true;
                break;
            }
            // Repeat choices from the menu apply silently, with no toast, and count as handled
            // only when a list exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            default:
                break;
        }
        // Unhandled items, including the shuffle choices, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the storage permission step. Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 for
     * pendingTrackIndex; an empty result or a denial does nothing, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult
            (
                    int requestCode,
                    String permissions[],
                    int[] grantResults
            )
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the answer was.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Connection to the playback service. On connect it reconciles lists: a service with no or an
     * empty list takes this one, and a service already holding the same list lends its own
     * instance so both share one cursor and state. Then a sync pass runs and any pending auto-play
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder to get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    // A service holding a different list keeps it, and this screen keeps its own
                    // list.
                    if (playlist.isSamePlaylist(p))
                    {
                        // Adopting the service's instance means cursor moves made here are seen by
                        // the service, and the adapter is switched to the same object.
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter)adapter).setPlaylist(p);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // Here auto-play runs without the active-state check that refreshList applies, and
                // the request is consumed.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The go-to-current-track item depends on the service, so the menu is rebuilt even
            // when no list exists yet.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its old reference.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it selects the cache files, gives the adapter
     * the service and starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder to get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBoundFlag = true;

            // These are the two file names that the LOADED handler in AudioCacheServiceReceiver
            // accepts.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Podcast31241_cache.dat");
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(
                            audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
            }
            // A sync pass now that cache entries can be checked against disk.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter stops using the service once the connection drops; audioCacheService
            // itself keeps its reference.
            cacheServiceBoundFlag = false;
            adapterSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setCacheService(null);
            }
        }
    };
    /**
     * Toggles the time text between visible and invisible on each tick; blinkVisible starts false,
     * so the first tick hides it.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, showing 0:00 when the service
     * reports -1, and reposts itself every 1000 ms while the service is playing. It stops once
     * playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
