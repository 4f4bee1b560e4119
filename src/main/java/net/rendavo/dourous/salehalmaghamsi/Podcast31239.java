/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService for playing and AudioCacheService for cached copies. The playlist is
 * either built in onCreate from four resource arrays, or, when it is expandable, loaded or
 * expanded by the Podcast31239_PlaylistManager service, whose results arrive as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them in turn, so every service reference
 * here may be null between those calls. Each row's context menu is built from cache and playback
 * state, with the playlist index as the menu item id, and onContextItemSelected dispatches on the
 * group id. The track info dialog, the ringtone permission round trip and the list's scroll
 * position keep their state in fields that survive recreation through the instance Bundle or
 * preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import net.rendavo.dourous.salehalmaghamsi.Playlist.ExpansionSource;
import net.rendavo.dourous.salehalmaghamsi.Playlist.PlaylistExpander;
import net.rendavo.dourous.salehalmaghamsi.Playlist.RepeatMode;
import net.rendavo.dourous.salehalmaghamsi.Playlist.ShuffleMode;

public class Podcast31239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.CacheListener {

    /**
     * Dialog ids for showDialog; showing DIALOG_GETTING_INFO starts the metadata fetch in
     * onPrepareDialog, and DIALOG_SHOW_TRACK_INFO renders the fields that prepareTrackInfo fills.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Menu group ids used by buildContextMenu; each entry's item id is the playlist index of its
     * row, and onContextItemSelected switches on the group to choose the action.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * setRingtoneWithPermission and onRequestPermissionsResult; code 50 is kept apart for the
     * write-settings screen result in onActivityResult.
     */
    private static final int SET_RINGTONE_CODE = 1;
    private static final int SET_NOTIFICATION_CODE = 2;
    private static final int SET_ALARM_CODE = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
     * dialog, status text and refresh state survive recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_PENDING_ITEM = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_ON_CREATE = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key for the playlist index put on intents that open Podcast31239_Episode.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Class name handed to each PlaylistExpander as itemClassName.
     */
    private static final String EXPLICIT_CLASS_ITEM_DETAIL = "net.rendavo.dourous.salehalmaghamsi.Podcast31239_Episode";

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker helper = new ParentChecker();

    /**
     * Gates the download entries in buildContextMenu; the local variable of the same name inside
     * PlaylistCacheTask.doInBackground shadows it and leaves it unchanged.
     */
    private static boolean downloadEnabled;

	protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Replaced by the service's own instance in onServiceConnected when both describe the same
     * playlist, and by the manager's instance when PlaylistManagerReceiver gets a loaded or
     * expanded list, so other code must not keep an old reference.
     */
    private Playlist playlist;
    private PlaylistHolder cacheRef;

    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with ResourceLookup.getDefaultId, and the share actions
     * pass it to ResourceLookup.getName for their fallback message.
     */
    int swatchColor = -1;
    private int customColor = -536870913;
    private int customTextColor = -536870913;
    /**
     * Last text shown in the title view; saved in the Bundle and shown again in onCreate.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean blinkOn = false;

    /**
     * Snapshot of the track info dialog; prepareTrackInfo fills it, onPrepareDialog renders it,
     * and it is saved in the Bundle so the dialog can be redrawn after recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last live stream whose metadata fetch returned null or the empty metadata;
     * isNewBadHtml compares against it so onPrepareDialog shows that stream at once instead of
     * fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched and the task fetching it; prepareTrackInfo clears both, and
     * a non-null pendingItem saved in the Bundle makes onCreate treat the dialog as showing.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService and serviceBound once the connection arrives;
     * checking both stops onStart and playTrackAt from binding twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * These flags gate the ringtone, notification and alarm groups in onContextItemSelected; while
     * one is false its selection does nothing.
     */
    private boolean pendingRingtoneFlag = false;
    private boolean pendingNotificationFlag = false;
    private boolean pendingAlarmFlag = false;
    private Toast toast = null;
    /**
     * True when a refresh spinner was asked for while the refresh menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * onServiceConnected or refreshList consumes it once and resets both fields.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Remember the request code and the playlist index across the permission dialogs and the
     * settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;
    /**
     * Created with the activity, so posted work runs on the UI thread; prepareTrackInfo relies on
     * this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Most recent cache reconciliation task; onStop cancels it.
     */
    private PlaylistCacheTask loadTask;
    /**
     * Same bind pattern as serviceBound and serviceBindRequested, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Held only while the refresh item is in the menu; showRefreshSpinner and hideRefreshSpinner
     * swap its action view.
     */
    private MenuItem refreshMenuItem;

    // Toggles the visibility of the current time display on each run
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips after each run so visibility alternates; blinkOn starts false, so the
                // first run hides the time and the second shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    // Shows the playback position and reschedules itself every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                // The service reports -1 when it has no position, shown as "0:00"; any other
                // value, say 65000 ms, goes through TimeFormatter.formatMillis.
                if (position != -1) {
                    showCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    showCurrentTime("0:00");
                }
                // Reschedules itself only while playing, so the chain ends on pause or stop and
                // must be posted again to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast31239.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent; callers pass a fresh IdGenerator id as
     * requestCode so intents for different tracks are not merged into one PendingIntent by the
     * system.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String titleText, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, titleText);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix and the title when it is non-empty.
     * It also nests a PendingIntent for the manager's load of Podcast31239_playlist.json under the
     * PLAYLIST_LOAD_INTENT extra, so whoever receives the play intent can ask for the playlist
     * file to be loaded.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String titleText) {
        Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", index);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31239_PlaylistManager.getActionPrefix());
        if (titleText != null && !titleText.isEmpty()) {
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TITLE", titleText);
        }
        Intent loadIntent = Podcast31239_PlaylistManager.createLoadIntent(context, "Podcast31239_playlist.json");
        // A fresh id keeps this nested PendingIntent distinct from the outer one and from earlier
        // calls.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text as "title (artist, album, date) uri" inside the listening_to string.
     * With title "Ep 1", artist "A", no album and a date, the inner text is "Ep 1 (A, <date>)
     * <uri>". Without a title only the URI is used; with a null item, or with neither title nor
     * URI, the format string gets an empty string.
     */
    private String describeAudioItem(AudioItem item) {
        String resultText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateStr = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;

                // The parentheses appear only when at least one of artist, album and date is
                // present, and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as a date with an
                            // abbreviated month; the same formatting is repeated in each branch.
                            title += ", " + DateUtils.formatDateTime(Podcast31239.this,
                                    DateParser.parse(dateStr).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += ", " + DateUtils.formatDateTime(Podcast31239.this,
                                    DateParser.parse(dateStr).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        title += DateUtils.formatDateTime(Podcast31239.this,
                                DateParser.parse(dateStr).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                resultText = title;
                if (resultText.length() > 0) {
                    resultText += " ";
                }
                resultText += item.uri;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    resultText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, resultText);
    }

    /**
     * Stores the request code and index first, because when storage permission is missing the work
     * finishes later in onRequestPermissionsResult, which reads pendingRequestGroup. With the
     * permission granted it sets the ringtone at once and clears the pending values; otherwise it
     * shows the rationale dialog when the system asks for one, or requests the permission directly
     * with requestCode so the callback knows which ringtone type was meant.
     */
    private void setRingtoneWithPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingRequestGroup = index;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the permission request; Cancel or any other button
                        // clears the pending values so a stale index cannot be used later.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31239.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back also clears the pending values.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }});
			} else {
				ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
		    }
		} else {
			switch (requestCode) {
				case SET_RINGTONE_CODE:
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_CODE:
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_CODE:
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestGroup = -1;
		}
	}

	/**
	 * Asks the manager service to load Podcast31239_playlist.json, passing maxAgeMillisecs
	 * through; onCreate passes 0 when track info was showing and 86400000 ms, that is 24 hours,
	 * otherwise, and onRestart passes 86400000.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent svc = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.action.LOAD",
				null,
				this,
                Podcast31239_PlaylistManager.class);
		svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31239_playlist.json");
		svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(svc);
	}

    /**
     * One listener serves both buttons, and its which argument, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE, tells them apart.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback for items that are not live streams. onPrepareDialog uses it only where
     * item.type.isLive() is false, so prepareTrackInfo receives null and the dialog shows only the
     * item's own title and description.
     */
    private class InfoLoadedHandler implements TrackInfoTask.Callback {
        private final AudioItem item;

        InfoLoadedHandler(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata md) {
            if (item.type.isLive()) {
                prepareTrackInfo(item, md);
            } else {
                prepareTrackInfo(item, null);
            }
        }
    }

    /**
     * Posted when an asset file cannot be opened, so the dialog still opens with the item's own
     * data.
     */
    private class DefaultInfoUpdater implements Runnable {
        private final AudioItem item;

        DefaultInfoUpdater(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            prepareTrackInfo(item, null);
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item, so it is removed instead
     * of waiting forever.
     */
    private class TrackInfoFailureNotifier implements Runnable {

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_INFO);
        }
    }

    /**
     * Callback for live streams; it records streams whose metadata came back empty before building
     * the dialog.
     */
    private class PathResultListener implements TrackInfoTask.Callback {
        private final AudioItem item;

        PathResultListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata md) {
            // remember a stream whose metadata could not be read so it is not fetched again
            if (md == null || md == TrackMetadata.empty()) {
                lastBadHtml = item.uri;
            }
            prepareTrackInfo(item, md);
        }
    }

    /**
     * Clears pendingTask and pendingItem at once, so a later onSaveInstanceState does not save the
     * item and start the fetch again after recreation. The UI work is posted to the handler so it
     * runs on the UI thread whichever thread calls this. It removes the progress dialog, fills the
     * track info fields and shows the info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, two line
                            // separators, then the song title; otherwise it is the item title
                            // alone.
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value picks the online text; the listener counts and
                        // bitrate follow, each on its own line.
                        String onlineText = getString(metadata.online != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = onlineText + nl
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections; the scroll offset restarts at the top for each new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, then stores its name under
     * REPEAT_MODE in private preferences with commit, which writes synchronously. One Toast is
     * reused, so quick repeated taps replace the text instead of queueing several toasts.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast31239.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * False for null or for the URI last recorded as bad. With lastBadHtml "x", "x" gives false
     * and "y" gives true.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending code and index, then on OK opens the system write-settings screen for
     * this package. The result comes back to onActivityResult under code 50, which checks
     * canWriteSettings again and resumes through setRingtoneWithPermission; Cancel or dismissal
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.rendavo.dourous.salehalmaghamsi"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }});
    }

    /**
     * The title view is looked up lazily because playTrackAt and onStop set titleView to null,
     * forcing a fresh lookup.
     */
    private void showStatusText(String statusMessage) {
        statusText = statusMessage;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Same lazy lookup for the current time view.
     */
    private void showCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current, takes the item from the adapter, and hands the playlist to the service
     * before sending PLAY with that index. When the cache service holds a saved position for the
     * URI, SEEK_TO is added: negative values are skipped and 0 is still sent. Binding after
     * startService lets a call made before the first connection get one. Nothing happens until the
     * service is connected or while the adapter has no item.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int cachePosition = audioCacheService.getProgress(item.uri);
                if (cachePosition >= 0) {
                    serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", cachePosition);
                }
            }
            startService(serviceIntent);
            // Forces the next status update to look up the title view again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid and item found,
     * item not a live stream, and for the ringtone type only, a device with telephony. The first
     * failure shows a toast; otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFor(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Gives "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Adds no entries for a missing playlist or invalid index. Playback and download entries need
     * the cache service; without it only Share can appear. A remote item without a local or cached
     * copy gets the download and stream entries, while any other item gets the play, pause, stop,
     * rewind and delete entries. Share is added last whenever sharing is enabled.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem currentItem = playlist.getItem(index);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean isPlaying = false;
            if (currentItem != null && currentItem.isRemote() && !currentItem.isLocalFile()
                    && !audioCacheService.isAvailable(currentItem.uri)) {
                String itemUri = currentItem.uri;

                if (downloadEnabled) {
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(itemUri);
                        // Queuing is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or
                        // PLAYING; while STREAMING only plain Download is offered. State NONE
                        // gives both Download and play and Download.
                        boolean canQueue = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canQueue) {
                            if (audioCacheService.getStatus(itemUri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, index, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                }

                // Cancel appears only while the download is running.
                boolean canCancel = audioCacheService != null
                        && audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING;
                if (canCancel) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(itemUri);
                    // Streaming is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING, so a QUEUED item offers Stream but no download entries.
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }

                if (canStream) {
                    menu.add(GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // isPlaying here means this list is the service's list and index is its current
                // track, not that sound is playing; pause and stop then also check the service's
                // actual state.
                isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrent(index);

                if (isPlaying && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                }

                if (isPlaying
                        && (audioService.isPlaying()
                                || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a row that is not current, Rewind appears when the cache service holds a
                    // saved position above 0.
                    int cachePosition = audioCacheService.getProgress(currentItem.uri);
                    if (cachePosition > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

            } else {
                isPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrent(index);

                // playlist.state is copied from the service by attachPlaylistToService.
                AudioService.PlaybackState state = playlist.state;

                // Play is offered unless this row is current and already Playing; Pause needs
                // Playing or Preparing, and Stop needs any state other than Stopped.
                if (!(isPlaying && AudioService.PlaybackState.Playing == state)) {
                    menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }

                if (isPlaying) {
                    if (AudioService.PlaybackState.Playing == state
                            || AudioService.PlaybackState.Preparing == state) {
                        menu.add(GROUP_PAUSE, index, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (AudioService.PlaybackState.Stopped != state) {
                        menu.add(GROUP_STOP, index, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    int cachePosition = audioCacheService.getProgress(currentItem.uri);
                    if (cachePosition > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only when a cached copy of the item exists.
                if (currentItem != null && audioCacheService.isAvailable(currentItem.uri))
                    menu.add(GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31239_activity_title);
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

	/**
	 * The "material" argument is passed to the shared helper as is.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled. The ringtone step resumes only when both pending
	 * values are still set, since cancelling a dialog clears them; a refusal clears them here.
	 * super runs for every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestGroup);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestGroup = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current index, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
                    startService(svcIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // When this list is the service's, previous and next go through the service;
                // otherwise only the playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ExpansionSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = currentShuffleMode();
                String toastText;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // a null mode counts as OFF, so the first tap gives ONE_TRACK.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                String toastText = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    /**
     * The item id is the playlist index set by buildContextMenu; an id of -1 and any unknown group
     * go to super. Play and Stream share playTrackAt.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            int grp = item.getGroupId();
            switch (grp) {
                case GROUP_PLAY:
                case GROUP_STREAM:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the row is the service's current track in this
                    // list; otherwise they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // For the current track the service seeks to 0 and the saved cache position is
                // reset; for another row only the saved position is reset, so the next playTrackAt
                // sends SEEK_TO 0. A saved 120000 becomes 0. Rows are redrawn only when something
                // changed.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            isPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only remote items that are not live streams can be downloaded. Without a bound
                // cache service the DOWNLOAD action is sent by intent with AUTOPLAY false;
                // otherwise the service is called directly.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            boolean isStreamItem = playlistItem.isRemote();
                            boolean isStreamUri = playlistItem.type.isLive();
                            if (isStreamItem && !isStreamUri) {
                                if (audioCacheService == null) {
                                    Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", playlistItem.uri);
                                    svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
                                    startService(svcIntent);
                                } else {
                                    audioCacheService.download(playlistItem.uri, false);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            boolean isStreamItem = playlistItem.isRemote();
                            boolean isStreamUri = playlistItem.type.isLive();
                            if (isStreamItem && !isStreamUri) {
                                // A fresh request code keeps this play PendingIntent distinct; it
                                // goes to the cache service as the autoplay intent, with AUTOPLAY
                                // true.
                                int requestCode = IdGenerator.nextId();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index,
                                        playlistItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService == null) {
                                        Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", playlistItem.uri);
                                        svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
                                        svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(svcIntent);
                                    } else {
                                        audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Same bound or unbound split as download; the DELETED broadcast then shows a
                // toast through AudioCacheServiceReceiver.
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", playlistItem.uri);
                                startService(svcIntent);
                            } else {
                                audioCacheService.deleteCache(playlistItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_SET_RINGTONE:
                    // Write-settings permission is checked first; setRingtoneWithPermission then
                    // checks storage permission, so up to two permission steps can stand between
                    // the tap and the ringtone service.
                    if (pendingRingtoneFlag) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_CODE, index);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (pendingNotificationFlag) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_NOTIFICATION_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_CODE, index);
                        }
                    }
                    break;
                case GROUP_SET_ALARM:
                    if (pendingAlarmFlag) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_ALARM_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_CODE, index);
                        }
                    }
                    break;
                case GROUP_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The fetch starts in onPrepareDialog, which reads pendingItem, so it
                            // must be set before showDialog.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = describeAudioItem(track);
                                // Falls back to a message built from swatchColor when the
                                // description is empty; no share intent starts for a missing
                                // playlist or item.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceLookup.getName(Podcast31239.this, swatchColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the Bundle, reads the autoplay
     * extra, and picks the playlist source. When the manager is idle, an expandable playlist is
     * loaded by the manager with the refresh action shown, and a plain playlist is built from the
     * four resource arrays and shown at once. When the manager is busy, only a fresh start
     * recomputes expandability, and a spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31239_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (swatchColor == -1) swatchColor = ResourceLookup.getDefaultId(this);

        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_PENDING_ITEM);
            // A restored pending item means a fetch was under way, so it counts as showing track
            // info and the load below gets max age 0.
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_ON_CREATE);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        Intent savedIntent = getIntent();
        if (savedIntent != null) {
            autoPlayTrack = savedIntent.getIntExtra("AutoPlayTrack", -1);
            savedIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        boolean isLoadingOrExpanding = Podcast31239_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31239_track_types, R.array.Podcast31239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or pending, max age 0 is passed, otherwise 86400000 ms,
                // that is 24 hours.
                startPlaylistLoad((savedShowingTrackInfo) ? 0 : 86400000L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Podcast31239" + "/" + "podcast_playlist_16";
                expander = expander.addTracks(this,
                        R.array.Podcast31239_track_files,
                        R.array.Podcast31239_track_titles,
                        R.array.Podcast31239_track_descriptions,
                        R.array.Podcast31239_track_types);
                expander.expansionSource = ExpansionSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.itemClassName = EXPLICIT_CLASS_ITEM_DETAIL;
                // A plain playlist is ready here; the service gets it later in onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31239_track_types, R.array.Podcast31239_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast31239_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            // Rotation recorded for this instance.
            displayRotation = d.getRotation();
        }
    }

    /**
     * The framework calls this once per id and keeps the dialog until removeDialog, calling
     * onPrepareDialog before each show. OK or cancel on the info dialog clears showingTrackInfo,
     * so it is not restored after recreation. Cancelling the progress dialog cancels the running
     * task and removes the dialog, so the next showDialog builds it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }});
                dialog = builder.create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; with none, the progress dialog is only
                        // dismissed and left cached.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share stays in the menu only when shareMenuVisible, and refresh only when needRefreshAction.
     * refreshMenuItem is kept for the spinner helpers, and a spinner asked for before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding happens in onStop; this cancels any running fetch and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Actions that open a screen or a share sheet set intent, which starts after the switch;
     * anything not handled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt by the expansion.
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                boolean isPlaying = false;
                int currentTrack = -1;
                // The episode screen opens only when this playlist is the service's and has a
                // current index; the playlist is published through setCurrentPlaylist before
                // starting.
                if (playlist != null && audioService != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (isPlaying && currentTrack != -1) {
                    intent = new Intent(this, Podcast31239_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
                    Podcast31239_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // its current URI when a track is prepared; otherwise describes the playlist's
                // current item; an empty result falls back to the swatch name.
                if (audioService != null && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0
                            && !playingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeAudioItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceLookup.getName(this, swatchColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title, or a placeholder when it is empty, and for each of the
     * artist, album, year, stream and description sections shows the heading, divider and value
     * when the value is non-empty, otherwise hides all three with GONE. For the progress dialog,
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                TextView value;
                View line;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(s);
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);

                        value.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before layout the scroll
                            // view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                // Live streams use Fetcher unless the URI is the last bad one, which is shown at
                // once with empty metadata.
                if (infoItem.type.isLive()) {
                    String itemUri = infoItem.uri;
                    if (isNewBadHtml(itemUri)) {
                        PathResultListener resultListener = new PathResultListener(infoItem);
                        Fetcher task = new Fetcher(resultListener);
                        pendingTask = task;
                        task.execute(infoItem.uri);
                    } else {
                        prepareTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    InfoLoadedHandler listener = new InfoLoadedHandler(infoItem);
                    // Local items are read through an asset descriptor, other URIs by
                    // MetadataTask; both report to InfoLoadedHandler.
                    if (infoItem.isLocalFile()) {
                        AssetFetchTask task = new AssetFetchTask(listener);
                        pendingTask = task;
                        AssetFileDescriptor fd;
                        try {
                            String uri = infoItem.uri;
                            String folder = playlist.folder;
                            // Asset paths are prefixed with the playlist folder when it has one:
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            fd = getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new DefaultInfoUpdater(infoItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(infoItem.uri);
                    }
                }
            } else {
                // No pending item, for instance after a cancel, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new TrackInfoFailureNotifier());
                }
            }
        }
    }

    /**
     * Go to current track is visible only when this playlist is the service's and has a current
     * index; supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean isPlaying = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            gotoCurrentItem.setVisible(isPlaying && currentTrack != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to the ringtone, notification and alarm types, and the index comes from
     * pendingRequestGroup stored before the request. Only a grant in the first result goes on. The
     * pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * For an expandable playlist, refreshes ads and resyncs with the manager: an EXPANDED status
     * expands again, and SAVED reloads with a 24 hour max age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Podcast31239_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only when set. The scroll offset is read from the live scroll view only
     * while the info dialog shows; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(EXTRA_PENDING_ITEM, pendingItem);
        }

        savedInstanceState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_ON_CREATE, progressVisible);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds AudioService with the START action unless a bind is done
     * or under way, and both starts and binds AudioCacheService. When the cache service is already
     * bound it reselects the cache files. Each of the four local receivers is registered only when
     * its field is null, matching the unregister and null-out in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds it.
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                // The same select and merge pair runs in cacheServiceConnection; the LOADED
                // broadcast for either file name starts a new reconciliation.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast31239_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * reconciliation, and unbinds the audio service. The adapter loses its cache service before
     * the unbind, and requestSave receives the instance before the field is set to null. Receivers
     * are unregistered, view references dropped and the spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast31239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch, so the toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
	}

    /**
     * Negative indexes are ignored. The playlist is published for the episode screen before the
     * intent goes through the interstitial wrapper.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast31239_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        Podcast31239_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new AdIntentWrapper(this, intent));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk and, when the
     * service is connected, with playback state. It returns whether anything changed, so
     * onPostExecute redraws only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        public PlaylistCacheTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The field is copied to a local so the loop keeps one reference even if onStop sets
            // the field to null meanwhile.
            final AudioCacheService audioCacheService = Podcast31239.this.audioCacheService;
            boolean dirty = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                // Queued downloads are resumed below only when external storage is writable.
                boolean downloadEnabled = StorageUtils.isExternalStorageWritable();

                if (audioService == null) {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                // A retained entry whose file is missing loses its retained flag;
                                // an unmounted storage or an empty file name counts as missing.
                                if (ci.retained) {
                                    boolean isFile = false;
                                    if (storageMounted) {
                                        if (audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(ci.fileName);
                                            File file = new File(filePath);
                                            isFile = file.exists();
                                        }
                                    }
                                    if (!isFile) {
                                        audioCacheService.setRetained(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = ci.state;
                                    // A DOWNLOADED entry that is not retained becomes retained
                                    // when its file exists and drops to NONE when it does not;
                                    // both count as a change.
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = false;
                                        if (storageMounted) {
                                            if (audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                                String filePath = audioCacheService.getFilePath(ci.fileName);
                                                File file = new File(filePath);
                                                isFile = file.exists();
                                            }
                                        }
                                        if (isFile) {
                                            audioCacheService.setRetained(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared as the
                    // current song.
                    AudioItem currentSong = (isCurrentPlaylist)
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentSong);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                if (ci.retained) {
                                    boolean isFile = false;
                                    if (storageMounted) {
                                        if (audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(ci.fileName);
                                            File file = new File(filePath);
                                            isFile = file.exists();
                                        }
                                    }
                                    if (!isFile) {
                                        audioCacheService.setRetained(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = ci.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = false;
                                        if (storageMounted) {
                                            if (audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                                String filePath = audioCacheService.getFilePath(ci.fileName);
                                                File file = new File(filePath);
                                                isFile = file.exists();
                                            }
                                        }
                                        if (isFile) {
                                            audioCacheService.setRetained(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // A QUEUED remote item that is not live is downloaded again.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLive()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Publishes the playlist before starting the SAVE action so the manager has it.
     */
    private void savePlaylist() {
        Intent svc = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast31239_PlaylistManager.class);
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31239_playlist.json");
        Podcast31239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * On connect, a service without a playlist or with an empty one gets this one. When both
     * describe the same playlist this screen adopts the service's instance, so both share current
     * index and state, and the adapter is repointed. Cache reconciliation then runs and a pending
     * autoplay is consumed. A disconnect clears only serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // With no playlist yet, for instance while the manager loads it, the service is
            // attached later in PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                loadTask = new PlaylistCacheTask();
                if (loadTask != null) {
                    loadTask.execute();
                }
                // An explicit autoplay track wins over autoPlayPending, which plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Re-runs onPrepareOptionsMenu so Go to current track matches the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects and merges the cache files, reactivates the audio service when it plays
     * this list, gives the adapter the cache service and starts reconciliation. A disconnect
     * detaches the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Podcast31239_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            loadTask = new PlaylistCacheTask();
            if (loadTask != null) {
                loadTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRef = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Every broadcast is ignored unless this playlist is the service's. A state change redraws
     * rows, a position change updates the seek bar and time, and an error message replaces the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is the same as this one, whatever its play state, so a
     * paused list counts too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A status change redraws rows. DELETED shows a toast only for a URI in this playlist, LOADED
     * for either cache file starts reconciliation and redraws, and a non-empty error is shown as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filesUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (filesUri != null && filesUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(filesUri);
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
                String filesUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
                if (filesUri != null && filesUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(filesUri);
                        if (index != -1) {
                            Toast.makeText(Podcast31239.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast31239_cache.dat"))) {
                    loadTask = new PlaylistCacheTask();
                    if (loadTask != null) {
                        loadTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast31239.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Before API 23 write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) Podcast31239.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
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
     * A loaded or expanded list replaces this one with repeat off and the current shuffle mode, is
     * attached to the service keeping its current track, and redraws the list. Only a loaded list
     * is saved here, since expandPlaylist asks the manager to save after expanding. A missing
     * saved list triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expanded = "net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one; a service with no list counts too.
                boolean isServiceProbablyPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Podcast31239_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if (!expanded) {
                        savePlaylist();
                    }
                    if (isServiceProbablyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                if (expanded) {
                    hideRefreshSpinner();
                }
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track when it is already playing an equivalent playlist
    private void attachPlaylistToService(Playlist svcList) {
        // When the service has no list, svcList is attached as it is. The same instance only
        // copies the state. A different list that is not the same playlist returns without
        // attaching. For an equivalent list the service's current index is kept when its item
        // matches the service's current item; otherwise svcList is searched for that item, then
        // for its URI, and a valid result becomes current. With index 3 mismatched and the item
        // found at 7, index 7 becomes current.
        if (audioService != null && svcList != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.prepare();
                if (playerList != svcList) {
                    if (!playerList.isSamePlaylist(svcList)) {
                        return;
                    }
                    int playerCurrentItem = playerList.getCurrentIndex();
                    boolean matchingTrack = (playerCurrentItem != -1
                            && AudioItem.isSameTrack(playerList.getItem(playerCurrentItem),
                            audioService.getCurrentItem()));
                    if (!matchingTrack) {
                        AudioItem playerTrack = audioService.getCurrentItem();
                        playerCurrentItem = (playerTrack != null) ?
                                svcList.indexOf(playerTrack) : -1;
                        if (playerCurrentItem == -1 && playerTrack != null) {
                            playerCurrentItem = svcList.indexOf(playerTrack.uri);
                        }
                    }
                    if (svcList.isValidIndex(playerCurrentItem)) {
                        svcList.setCurrentIndex(playerCurrentItem);
                    }
                }
                svcList.state = audioService.getState();
            }
            audioService.setPlaylist(svcList);
            audioService.playerType = 2;
        }
    }

    /**
     * Publishes a playlist built here with name, modes and item class, then sends EXPAND with the
     * track resource array ids, the file name and save-after-expanding. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31239.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast31239_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Podcast31239" + "/" + "podcast_playlist_16";
        expander.expansionSource = ExpansionSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.itemClassName = EXPLICIT_CLASS_ITEM_DETAIL;
        Podcast31239_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31239_track_files);
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31239_track_titles);
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31239_track_descriptions);
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31239_track_types);
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31239_playlist.json");
        svc.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as its listeners; later calls only swap
     * the playlist and, when bound, the cache service. The saved scroll position is then restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast31239);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Autoplay starts only when the service is active, or is paused on another list, so
        // playback of this list is not interrupted. The autoplay flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; without a saved value the list scrolls to 0.
        SharedPreferences localPrefs = getPreferences(MODE_PRIVATE);
        if (localPrefs != null) {
            int listIndex = localPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is, for instance when one row is
     * taller than the screen, plus the playlist's state and current track, written with commit.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, swaps in the progress view and clears the flag; otherwise
     * sets progressVisible so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.progress_action_view);
            pending = false;
        } else {
            pending = true;
        }
        progressVisible = pending;
    }

    /**
     * Removes the progress view and clears any spinner still owed.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressVisible = false;
    }

}
