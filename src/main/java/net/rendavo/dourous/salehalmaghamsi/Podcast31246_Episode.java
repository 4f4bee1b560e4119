/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, and download and cache controls. onStart loads the playlist, shows the
 * track, binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. Service
 * connections and broadcasts feed back into showTrack, syncWithService, updateSeekBar and
 * updateMenuItems, which redraw the status text, seek bar, buttons and menu items. The fields
 * trackIndex, playlist, audioService and cacheService are shared by all of these, and they
 * null-check the service fields because binding completes later, on the connection callbacks.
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

/**
 * Several view fields are looked up lazily on first use. onStop clears statusText and seekBar so
 * they are looked up again after the activity restarts.
 */
public class Podcast31246_Episode extends AndromoActivity
{
	// Context menu item ids
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE = 19;

	/**
	 * Shared by every instance because it is static; only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Nothing in this class assigns it, so it stays false. While it is false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items, and the context menu adds no download entries.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false;
	
	/**
	 * Stays -1 until onCreate resolves it through ResourceLookup; showTrack passes it to
	 * ResourceLookup.getName.
	 */
	int activityId = -1;
	/**
	 * Set before bindService is called so that onStart does not bind a second time while
	 * onServiceConnected is still pending. onStop resets it together with audioServiceBound.
	 */
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	private int toolbarColor;
	/**
	 * -1 means no track is shown yet. Only showTrack sets it, and only after the playlist returns
	 * an item for the index. onSaveInstanceState saves it under the key "Track".
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Starts as STREAM and is replaced in onStart by the value from PodcastPreferences. The play
	 * button and CM_PLAY pass it to playWithMode, while CM_STREAM always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private boolean blinkVisible;
	/**
	 * The Handler is created with the activity, on the main thread. It only delays the status
	 * reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * The starting tint. applyTint replaces it unless it is given the 0xFFFFFFFF sentinel and the
	 * theme has no toolbar_theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick applies the current flag and then flips it, so successive ticks alternate the
	 * elapsed-time label between visible and invisible. stopBlinking forces the label visible
	 * afterwards.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms through the seek bar's message queue only while the service is
	 * playing. A paused service gets one final update and the chain ends. It stops at once when
	 * seekBar is null, which happens after onStop clears it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{

			if (seekBar == null || audioService == null) return;

			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				// The service's index only counts when the service holds this same playlist.
				// Otherwise an index from another list could match by chance.
				boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;

				// Update seekbar only for current track
				if (isCurrentTrack)
				{
					int pos = audioService.getPosition();
					// A position of 0 or less resets both the bar and the label to zero instead of
					// formatting it.
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}

				// Continue updating if still playing (not just paused)
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar on first use and returns null if the layout has none. Callers check the
	 * result and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * A cache status other than NONE overrides the playback state. For example, a DOWNLOADED file
	 * that is playing shows the DOWNLOADED label, not PLAYING. Without a bound cache service the
	 * playback state is returned unchanged.
	 */
	private CacheState resolveCacheState(String uri, CacheState playingState)
	{
		CacheState dlState = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
		if (dlState != CacheState.NONE)
			return dlState;
		return playingState;
	}

	private void applyTint(int color)
	{
		// 0xFFFFFFFF is also opaque white. A white primaryColor coming from onToolbarSwatchReady
		// is therefore treated as a request to use the toolbar theme color.
		if (color == 0xFFFFFFFF) // sentinel: use toolbar theme
		{
			int type = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A result of 0 means the attribute is not set. tintColor then keeps its earlier
			// value, which on the first call from onCreate is 0xDFFFFFFF.
			if (type != 0)
			{
				color = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, type));
				tintColor = color;
			}
			// If type == 0, leave tintColor as-is
		}
		else
		{
			tintColor = color;
		}

		// SRC_IN keeps each icon's shape and replaces its color with the tint.
		ImageView playImg = findViewById(R.id.play);
		if (playImg != null)
			playImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImg = findViewById(R.id.pause);
		if (pauseImg != null)
			pauseImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Time labels
		TextView tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);

		tv = findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(tintColor);

		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);

		tv = findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(tintColor);

		tv = findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(tintColor);
	}

	/**
	 * startService comes first so the service keeps running after this activity unbinds in onStop.
	 * If already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);

		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound: update directly.
			updateSeekBar();
		}
	}

	/**
	 * Skips an id already in the menu, so branches that may each add CM_PAUSE or CM_STOP cannot
	 * produce duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	private void setStatusText(CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			// STOPPED and READY clear the text; every other state shows its own label from
			// CacheState.getLabel.
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Local files play at once. Live streams and non-downloadable items return without action.
	 * Cached files play from the cache. Uncached files stream in STREAM mode, and in other modes
	 * they are downloaded if the cache state allows it. Each play path saves the seek bar position
	 * as the item's progress and sends it as SEEK_TO, so playback starts where the bar shows.
	 */
	private void playWithMode(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		// Sync player type with playlist
		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to this list. The player type 2 matches the PLAYER_TYPE extras sent from this
			// activity.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local files skip every cache check below, so they play even with no cache service bound.
		if (item.isLocalFile())
		{
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			int progress = getSeekProgress();
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
			if (cacheService != null)
				cacheService.setProgress(item.uri, progress);
			setStatusText(CacheState.PLAYING);
			startAndBind(intent);
			return;
		}

		if (item.isLiveStream()) return;

		if (!item.isDownloadable()) return;


		if (cacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// The label is STREAMING only when the service is already streaming this very item;
		// otherwise it is PLAYING.
		if (cacheService.isAvailable(item.uri))
		{
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			int progress = getSeekProgress();
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
			cacheService.setProgress(item.uri, progress);

			CacheState status = CacheState.PLAYING;
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
				status = CacheState.STREAMING;

			setStatusText(status);
			startAndBind(intent);

		}
		else if (playMode == PlayMode.STREAM)
		{
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

			int progress = getSeekProgress();
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", progress);
			cacheService.setProgress(item.uri, progress);

			CacheState status = CacheState.STREAMING;
			// The reverse of the cached case: if the service is already playing this item locally,
			// the label is PLAYING instead of STREAMING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
				status = CacheState.PLAYING;
			setStatusText(status);
			startAndBind(intent);

		}
		else if (canDownload(item.uri))
		{
			String fromUri = item.uri;
			if (fromUri == null || fromUri.length() <= 0)
				return;
			
			if (!StorageUtils.isExternalStorageAvailable())
			{
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				return;
			}

			cacheService.setProgress(item.uri, getSeekProgress());
			// A false result from download is only reported by a toast; the progress saved just
			// above stays recorded.
			if (!cacheService.download(fromUri, true))
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
	 * listener for the opposite action, so tapping anywhere on it toggles playback.
	 */
	private void updateControls(boolean isPlaying)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a download, so NONE, STOPPED, ERROR
	 * and CANCELLED allow one. Without a cache service the result is false.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null) return false;
		CacheState status = cacheService.getStatus(uri);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	/**
	 * An index that has no item leaves the whole screen, including trackIndex, unchanged.
	 * Otherwise it fills in the texts, then refreshes the status, download bar, saved position,
	 * total time, menu items and service state for the new track.
	 */
	private void showTrack(int index)
	{
		if (playlist == null) return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null) return;

		this.trackIndex = index;

		String title = item.title;
		String artist = "";
		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date dt = DateParser.parse(item.date);
			Date now = new Date();
			if (dt != null)
			{
				// Shown relative to now, to the minute, with abbreviated units and month. A date
				// string that DateParser cannot parse is shown as it is.
				date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}
		String description = item.description;

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Shown one-based: index 0 in a 12-item playlist gives the arguments 1 and 12.
			String trackStr = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			if (trackText != null)
			{
				trackText.setText(trackStr);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);

		// artist is set to an empty string above, so as written the artist heading, line and text
		// always take the hiding branch.
		boolean hasArtist = false;

		if (artist != null && artist.length() > 0)
			hasArtist = true;

		if (hasArtist)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		refreshStatus(item.uri);

		// The download progress bar stays only while this item is DOWNLOADING;
		// FileDownloaderReceiver shows and fills it.
		if (getCacheState(item.uri) != CacheState.DOWNLOADING)
			hideDownloadProgress();

		restoreProgress(item.uri);

		// duration is in seconds, as formatSeconds and the factor of 1000 show, so the bar max is
		// in milliseconds to match getPosition. For example, 1800 s gives a max of 1,800,000.
		if (item.duration > 0)
		{
			setTimeTotal(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		updateGotoItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		StringBuilder sb = new StringBuilder();
		sb.append("Podcast");
		sb.append(" (");
		sb.append(ResourceLookup.getName(this, activityId));
		sb.append(")");
	}

	private boolean isPlaylistActive()
	{
		// True when the service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService == null) return false;
		CacheState status = cacheService.getStatus(uri); 
		return status == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack()
	{
		// This compares against the playlist's own current index, not the service's currentTrackIndex.
		return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * Used by the context menu, which offers cancel for queued downloads too; isDownloading
	 * accepts only DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null) return false;
		CacheState status = cacheService.getStatus(uri); 
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist and is on the shown index, even when
		// paused or stopped, so callers also check isPlaying or isPaused.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex;
	}

	private boolean isCurrentFile(String file)
	{
		// An empty or null file never matches, which also covers getCurrentUri returning "" when
		// there is no item.
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	private CacheState getCacheState(String uri)
	{
		return cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
	}

	private void pausePlayback()
	{
		// Acts only when the service is on this exact track of this playlist. It marks the cache
		// entry PAUSED before sending the PAUSE intent, so the cache status already reads PAUSED
		// when the service answers.
		if (audioService == null || playlist == null) return;
		
		boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		if (isActivePlaylist && audioService.currentTrackIndex == this.trackIndex)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private int getSeekProgress()
	{
		// 0 when the layout has no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String s)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(s);
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
	 * can call equals and length on the result.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(this.trackIndex);
			return item != null ? item.uri : "";
		}
		
		return "";
	}

	private void refreshStatus(String uri)
	{
		if (cacheService != null)
			setStatusText(cacheService.getStatus(uri));
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void restoreProgress(String uri)
	{
		// Only a positive saved position is applied; 0 leaves the bar as it was.
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setTimeCurrent(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Shows the go-to item when the service plays this playlist but the playlist's current index
	 * differs from the shown track. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean showGoto = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != showGoto)
			{
				gotoCurrentItem.setVisible(showGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTimeTotal(String time)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setText(time);
	}

	/**
	 * Sets each item's visibility from the cache state and invalidates the options menu once, only
	 * if something changed. onPrepareOptionsMenu then recomputes these items and also applies
	 * downloadEnabled.
	 */
	private void updateMenuItems()
	{
		boolean update = false;

		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download-related items apply only to downloadable items that are not cached yet.
			// Delete is the opposite case, below.
			boolean canDownload = item != null && item.isDownloadable() && !cacheService.isAvailable(fromUri);
			
			if (downloadItem != null)
			{
				boolean show = downloadItem.isVisible();
				boolean download = canDownload && canDownload(fromUri);
				if (show != download)
				{
					update = true;
					downloadItem.setVisible(download);
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean show = cancelDownloadItem.isVisible();
				boolean cancel = canDownload && isDownloading(fromUri);
				if (show != cancel)
				{
					update = true;
					cancelDownloadItem.setVisible(cancel);
				}
			}

			if (deleteItem != null)
			{
				boolean show = deleteItem.isVisible();
				boolean delete = item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentUri());
				if (show != delete)
				{
					update = true;
					deleteItem.setVisible(delete);
				}	
			}

		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				update = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				update = true;
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				update = true;
				deleteItem.setVisible(false);
			}
		}

		if (update)
			supportInvalidateOptionsMenu();
	}

	private void setTimeCurrent(String time)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setText(time);
	}

	/**
	 * Maps the service's playback state onto the buttons, seek bar, blinking and status text.
	 * Paused blinks the elapsed time; Playing and Stopped stop it. The Preparing branch only
	 * changes the status text.
	 */
	private void syncWithService()
	{
		if (audioService == null) return;  // Only update when bound to the service
		
		updateControls(audioService.isPlaying());

		PlaybackState state = audioService.getState();

		if (state == PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused)
		{
			startBlinking();
			setStatusText(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing)
		{
			stopBlinking();
			// Buffering is shown only for a downloadable item that is not in the cache. A local or
			// cached file starts without it.
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable())
				{
					boolean local = cacheService != null && cacheService.isAvailable(item.uri);
					if (!local)
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeCurrent("0:00");
	}

	private void updateSeekBar()
	{
		// Looks the seek bar up on every call, not lazily, so the listener below is installed on
		// the current view.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == this.trackIndex;

		// The live branch applies only when the service is prepared and on this track. Otherwise
		// the bar shows the position saved in the cache, or 0.
		if (audioService.isPrepared() && isCurrentTrack)
		{
			// The bar max is the service duration, while showTrack sets it from duration in
			// milliseconds. Both must stay in the same unit as getPosition.
			seekBar.setMax(audioService.getDuration());

			int pos = audioService.getPosition();
			if (pos > 0)
			{
				seekBar.setProgress(pos);
				setTimeCurrent(TimeFormatter.formatMillis(pos));
			}
			else
			{
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}

			int dur = audioService.getDuration();
			String totalTime = "0:00";
			if (dur > 0)
				totalTime = TimeFormatter.formatMillis(dur);
			setTimeTotal(totalTime);

			// Starts the once-per-second updater only while playing; a paused track keeps the
			// position set here.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = null;
			if (playlist != null) item = playlist.getItem(this.trackIndex);
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatMillis(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// Replaced on every updateSeekBar call. Only user drags act. They seek the service only if
		// it is on this track, but they always save the position to the cache so the next play or
		// restoreProgress uses it.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;

					if (isCurrentTrack)
						audioService.seekTo(progress);
					setTimeCurrent(TimeFormatter.formatMillis(progress));
					if (cacheService != null)
						cacheService.setProgress(getCurrentUri(), progress);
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

		// Shows pause only when the service is playing this exact track; any other track shows
		// play.
		updateControls(audioService.isPlaying() && isCurrentTrack);
	}

	// Blinks the current time while playback is paused
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Forces the label visible so an odd number of blink ticks cannot leave it hidden.
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds the service through a reference that may already be empty. A null
			// result returns without marking the connection bound.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService == null) return;

			audioServiceBound = true;

			updateSeekBar();


			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist: the service's own instance is adopted so both share the
					// current index and state. A different playlist replaces the service's one
					// only when it is not preparing, playing or paused; an active one is left
					// alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Same playlist — use the service's instance
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != PlaybackState.Preparing
							&& servicePlaylist.state != PlaybackState.Playing
							&& servicePlaylist.state != PlaybackState.Paused)
					{
						// Different playlist, not active — replace with ours
						audioService.setPlaylist(playlist);
						// Force audio player type when loading new playlist
						audioService.playerType = 2;
					}
				}
				else
				{
					// Empty playlist — set ours
					audioService.setPlaylist(playlist);
					// Force audio player type when loading new playlist
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the user returns to a paused track, the elapsed-time blinking resumes, but
				// only if the service's item is the same as the playlist's current item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) startBlinking();
				}
			}
			else
			{
				// No playlist yet — recover the service playlist only if it uses the same player type
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist loaded, the service's playlist is adopted only if it has items,
				// uses player type 2 and names this activity's class, either in full or by
				// fragment.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Check if it's from our class (using activityClassName or classNameFragment)
					String myClassName = getClass().getName();
					if (myClassName.equals(servicePlaylist.activityClassName) || myClassName.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder may return null. cacheBound is set either way, so onStop still unbinds.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			if (cacheService != null)
			{
				// Selects the shared cache file and merges this podcast's own file into it.
				// onStart repeats these two calls when the connection already exists.
				cacheService.selectCache("audio_cache.dat");
				cacheService.requestMerge("Podcast31246_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						
						// For the track the service is on, the live position from updateSeekBar
						// wins, so the saved position is not applied over it.
						boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!isCurrentFile)
							restoreProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast31246_activity_title);

		// Inflates the controls layout into the stub. If inflation yields no view, the stub is
		// hidden.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The play and pause buttons and their container are registered for context menus, so a
		// long press opens the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (activityId == -1)
			activityId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31246");

		if (savedInstanceState != null)
		{
			// Reads the index saved under "Track". The track is shown in onStart, after that
			// method has loaded the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31246_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The sentinel value asks applyTint to take its color from the toolbar theme.
		applyTint(0xFFFFFFFF);
	}

	/**
	 * Not-yet-cached downloadable items can offer download, cancel, stream, pause and stop. Other
	 * items offer play, pause and stop. Rewind and delete are added after that from the seek
	 * position and cache state. With no cache service or playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isDownloadable() && !cacheService.isAvailable(getCurrentUri()))
		{
			if (downloadEnabled && canDownload(getCurrentUri()))
			{
				addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// Stream is offered only when the item is not already streaming, downloading,
			// downloaded, playing or paused.
			CacheState status = cacheService != null ? cacheService.getStatus(getCurrentUri()) : CacheState.NONE;
			boolean checkStatus = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
					status != CacheState.PAUSED;


			if (checkStatus) addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);

			if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
		}
		else if (audioService == null)
		{
			boolean showPlay = (isCurrentTrackPlaying() && audioService.isPlaying());
			if (!showPlay) addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
		}
		else
		{
			boolean showPlay = !(isCurrentTrackPlaying() && audioService.isPlaying());
			if (showPlay) addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);

			if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
		}

		// Rewind is offered only when the bar is past zero.
		if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);

		if (cacheService != null && cacheService.isAvailable(getCurrentUri()))
			addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept in fields so updateMenuItems and onPrepareOptionsMenu can change
		// their visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 11 to 19 are handled here; any other id goes to the superclass.
		int itemId = item.getItemId();

		switch (itemId)
		{
			case CM_PLAY:
			{
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				return true;
			}

			case CM_STREAM:
			{
				playWithMode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}

			case CM_DOWNLOAD:
			{
				// With a bound cache service the download starts directly. Otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts AudioCacheService with the same request.
				if (cacheService != null)
					cacheService.download(getCurrentUri(), false);
				else
				{
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case CM_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null) return true;
					
					// Each request gets a new id from IdGenerator, which goes into the autoplay
					// PendingIntent built by Podcast31246.
					int notificationId = IdGenerator.nextId();
					PendingIntent playIntent = Podcast31246.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, notificationId);
					if (cacheService != null)
						cacheService.startDownload(getCurrentUri(), false, true, playIntent);
					else
					{
						Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
				return true;
			}

			case CM_PAUSE:
			{
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			}

			case CM_STOP:
			{
				if (isPlaylistActive())
					startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				return true;
			}

			case CM_REWIND:
			{
				// Needs only the service to hold this playlist. It seeks the service to 0 and
				// clears the progress of the playlist's current item. The shown bar resets only
				// when the service is on the shown track.
				if (!isPlaylistActive()) return true;

				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
					return true;
				}

				return true;
			}

			case CM_CANCEL_DOWNLOAD:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;
			}

			case CM_DELETE:
			{
				if (cacheService != null)
					cacheService.deleteCache(getCurrentUri());
				else
				{
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// -1 means the playlist has no current track, which is reported by toast.
					int current = playlist.getCurrentIndex();
					if (current != -1)
						showTrack(current);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case R.id.rewind:
			{
				if (!isPlaylistActive()) return true;

				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem current = playlist.getCurrentItem();
					if (current != null)
						cacheService.setProgress(current.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				return true;
			}

			case R.id.stop:
			{
				if (isPlaylistActive())
					startService(new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				return true;
			}

			case R.id.download:
			{
				if (cacheService != null)
					cacheService.download(getCurrentUri(), false);
				else
				{
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());

				return true;
			}

			case R.id.delete:
			{
				if (cacheService != null)
					cacheService.deleteCache(getCurrentUri());
				else
				{
					Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}

			case R.id.share:
			{
				// Get current episode details
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						// Builds "title (details) uri", where details join artist, album and date
						// with commas. For example, title "Ep 1", artist "A", no album and a
						// parseable date give "Ep 1 (A, <formatted date>) " followed by the uri. A
						// date that cannot be parsed is left out, but the parentheses still
						// remain.
						if ((artist != null && artist.length() > 0) || (album != null && album.length() > 0) || (date != null && date.length() > 0))
						{
							String info = title + " (";
							if (artist != null && artist.length() > 0)
							{
								info += artist;
								if (album != null && album.length() > 0)
									info += ", " + album;
								if (date != null && date.length() > 0)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (album != null && album.length() > 0)
							{
								info += album;
								if (date != null && date.length() > 0)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}

							}
							else if (date != null && date.length() > 0)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									info += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							// Closes the parenthesis in info and copies the result into title in
							// one assignment.
							title = info += ")";

						}
						title += " ";
						title += audioItem.uri;
					}
					else
					{
						// With a playlist but no item at trackIndex, the shared text contains only
						// the listening_to wording with an empty title.
						title = "";
					}
				}

				Intent intent = new  Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to item is visible only when the service plays this playlist and its current
		// index is neither -1 nor the shown track.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// The same rules as updateMenuItems, with two differences: everything is hidden unless
		// downloadEnabled, and cancel also covers queued downloads.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable() && !cacheService.isAvailable(fromUri);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(fromUri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fromUri));

			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isAvailable(getCurrentUri()));
		}
		else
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
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate from the restored bundle.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31246_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the superclass handles back, so the activity closes even if the
		// superclass would do something else.
		this.finish();
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from Podcast31246_PlaylistManager only when none is held. A playlist
		// adopted from the service is kept.
		if (playlist == null)
			playlist = Podcast31246_PlaylistManager.getLoadedPlaylist();

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) showTrack(track);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds without starting the service; only playWithMode starts it. BIND_AUTO_CREATE
		// creates it for the binding if needed.
		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so downloads continue after onStop
			// unbinds.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestMerge("Podcast31246_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start and stop pair registers it once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Returns early when the audio service is not bound yet; onServiceConnected calls
		// updateSeekBar again once it connects.
		updateSeekBar();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so later getIntent calls see the new TRACK_INDEX. A missing
		// index (-1) leaves the shown track as it is.
		if (intent != null)
		{
			setIntent(intent);
			Playlist p = Podcast31246_PlaylistManager.getLoadedPlaylist();
			if (p != null) playlist = p;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) showTrack(track);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Called before the services are unbound, since cacheService is set to null just below.
		AudioCacheService.requestSave(this, cacheService);

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next onStart looks the views up again rather than reusing old references.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor)
	{
		// -1 leaves both backgrounds unchanged; the tint is applied in every case.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);

			LinearLayout infoPad = findViewById(R.id.episode_header);
			if (infoPad != null)
				infoPad.setBackgroundColor(toolbarColor);
		}

		applyTint(primaryColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Play uses the mode from preferences, as CM_PLAY does.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Reacts to playback broadcasts from AudioService. State and track changes redraw this screen,
	 * while position updates are also saved to the cache.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				// A broadcast from another player type, or for an item that is not the shown
				// track, resets the controls to stopped and stops blinking.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updateControls(false);
					stopBlinking();
					return;
				}

				// STATE must hold the exact name of a PlaybackState constant, because Enum.valueOf
				// throws otherwise.
				PlaybackState state = PlaybackState.valueOf(s);

				updateControls(state == PlaybackState.Playing);

				CacheState status;

				if (state == PlaybackState.Playing)
				{
					updateSeekBar();
					stopBlinking();
					status = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
				}
				else if (state == PlaybackState.Paused)
				{
					startBlinking();
					status = CacheState.PAUSED;
				}
				else if (state == PlaybackState.Stopped)
				{
					resetSeekBar();
					stopBlinking();
					status = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
				}
				else if (state == PlaybackState.Preparing)
				{
					stopBlinking();

					if (playlist == null) return;

					AudioItem current = playlist.getItem(trackIndex);
					if (current != null && current.isDownloadable())
					{
						boolean local = cacheService != null && cacheService.isAvailable(current.uri);
						if (!local)
							setStatusMessage(getString(R.string.buffering));
					}

					return;
				}
				else
				{
					return;
				}

				// Only Playing, Paused and Stopped reach this point; Preparing and any other state
				// have returned already.
				setStatusText(status);

				if (state == PlaybackState.Playing)
				{
					updateGotoItem();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				// Applies only when the broadcast's file matches the shown track's URI. The
				// position is shown and also saved so it survives leaving the screen.
				if (isCurrentFile(uri))
				{
					int pos = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.formatMillis(pos));
					}

					if (cacheService != null && uri != null)
						cacheService.setProgress(uri, pos);

				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it is playing this playlist.
				if (index != trackIndex && isPlaylistActive()) showTrack(index);
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
			{
				if (audioService != null) setStatusText(CacheState.ERROR);
			}
		}
	}

	/**
	 * Reacts to download progress, cancellation and errors, each only for the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long progress = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

					if (total > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Bytes are converted with TimeFormatter.toProgressUnits before they go
						// into the int-based progress bar. The bar hides itself once progress
						// reaches the total.
						int progressKB = TimeFormatter.toProgressUnits(progress);
						int totalKB = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String toUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri()))
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String toUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri()))
				{
					String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Updates the status text and menu items when the cache reports a finished, deleted, cancelled
	 * or failed download, or a status change, for the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (filename != null)
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast31246_cache.dat"))
						updateMenuItems();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateMenuItems();
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);

					// Records DOWNLOADED in the cache. The live position is stored as well when
					// the service is on this track.
					if (fromUri != null && cacheService != null && playlist != null)
					{
						// -1 marks "no service or another track". Then only the status is recorded, not a position.
						int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (progress != -1)
							cacheService.setProgressAndStatus(fromUri, progress, CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// After 4.5 s the "deleted" message is replaced by the current status,
						// taken from the playback state first and then from the cache status.
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentUri()));
								}
								else if (cacheService != null)
								{
									setStatusText(cacheService.getStatus(getCurrentUri()));
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					// The toast uses the activity as context, not the receiver's context.
					Toast.makeText(Podcast31246_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);

					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String statusStr = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");

					if (statusStr != null)
					{
						// STATUS must hold the exact name of a CacheState constant, because
						// Enum.valueOf throws otherwise.
						CacheState status = CacheState.valueOf(statusStr);

						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

}
