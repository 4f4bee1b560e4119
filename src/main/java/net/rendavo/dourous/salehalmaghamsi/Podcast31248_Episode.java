/*
 * Shows one podcast episode from a playlist and drives its playback and offline download through
 * two bound services, an audio player service and an audio cache service. onStart restores the
 * playlist and displayed track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them, so the service fields are null outside the
 * started state and each use checks them. showTrack fills the views for the track at trackIndex,
 * and playTrack chooses between a local file, a cached copy, a stream or a download. Broadcasts
 * about player state, position, track changes, cache status and download progress come back
 * through the receivers and update the seek bar, status text, play/pause buttons and menu
 * visibility.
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

public class Podcast31248_Episode
        extends AndromoActivity
{
	/**
	 * Static flag that is only read in this class; while it is false, onPrepareOptionsMenu hides
	 * the download, cancel and delete options and onCreateContextMenu adds no download entries.
	 */
	private static boolean downloadEnabled;
	
	/**
	 * One checker shared by every instance of this activity; isParentReachable passes it this
	 * activity and the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Set when a bind to the audio service is requested and cleared in onStop, so onStart does not
	 * call bindService a second time while the first connection is still pending; startPlayback
	 * sets it as well when it binds.
	 */
	private boolean playerBindRequested;
	
	/**
	 * Filled from the binder in playerConnection; null before the connection, after
	 * onServiceDisconnected and after onStop, so each user checks it first.
	 */
	private AudioService audioService;
	
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop;
	 * the null check in onStart keeps each one from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Same roles for the cache service as serviceBound and playerBindRequested have for the
	 * player; cacheBound is set on connect even when the binder yields no service object.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Flipped by the blinker runnable on each tick, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	
	/**
	 * Last background colour other than -1 received from onToolbarSwatchReady; painted on the
	 * controls and the episode header.
	 */
	private int toolbarColor;
	
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private boolean serviceBound;
	/**
	 * Resource id resolved by name in onCreate while still -1; showTrack passes it to
	 * ResourceLookup.getName.
	 */
	int sourceId = -1;
	
	/**
	 * Index in playlist of the displayed track, -1 while nothing is shown. It is saved under
	 * "Track" across recreation and compared with the service's currentTrackIndex to decide
	 * whether the displayed track is the one the service plays.
	 */
	private int trackIndex = -1;
	
	private boolean shareEnabled = false;
	
	/**
	 * Mode used by play clicks and context item 15; onStart reloads it from the podcast
	 * preferences, while context item 14 forces STREAM regardless.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Runs the delayed status refresh after a cached file is deleted, on the thread that created
	 * the activity.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Foreground colour for the play/pause icons and texts; applyToolbarTint replaces it with a
	 * theme colour or the swatch foreground.
	 */
	private int tintColor = -536870913;
	
	/**
	 * One instance of each listener, so updatePlayPauseButtons can swap the buttons container's
	 * click handler between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			// Plays the displayed track in the current default mode; the analytics title returned
			// by the next call is not used.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; when that reference yields null the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;
			
			serviceBound = true;
			
			setupSeekBar();
			
			// An absent or empty service playlist is replaced by this activity's playlist with
			// player type 2.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist the service's instance is adopted, so current index
					// and state are shared; for a different one, ours replaces it only when the
					// service is not preparing, playing or paused, leaving an active session from
					// another screen running.
					if (playlist.isSamePlaylist(servicePlaylist))
						playlist = servicePlaylist;
					else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Playing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// Menu visibility depends on audioService, which was null until this callback, so
				// the options menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				if (audioService != null)
				{
					// Only when the displayed track is the playlist's current one and the service
					// is paused does the blinking time text stop.
					if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
					{
						//The displayed track is the current one and playback is paused: check that the service holds the same item
						AudioItem item = playlist.getCurrentItem();
						AudioItem servicePlayingItem = audioService.getCurrentItem();
						if ((item != null) && (item.isSameAs(servicePlayingItem)))
							stopBlink();
					}
				}
			}
			else
			{
				//No playlist yet: adopt the service's playlist if it belongs to this activity and files are being played
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
				{
					// The service playlist is adopted only when the service uses player type 2 and
					// the playlist's activityClassName is this class, or this class name contains its
					// classNameFragment.
					if (audioService.getPlayerType() == 2)
					{
						String classNameString = Podcast31248_Episode.this.getClass().getName();
						if (classNameString.equals(servicePlaylist.activityClassName) || classNameString.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							// showTrack sets trackIndex to the service playlist's current index,
							// so the screen opens on the track being played.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// Clearing both fields lets every null check in this class see that the service is gone.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service object comes from the same binder pattern as the player service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			if (cacheService != null)
			{
				// Selects the shared cache file and requests a merge of this podcast's own cache
				// file into it; onStart sends the same pair when the service is already bound.
				cacheService.selectCache("audio_cache.dat");
				cacheService.requestMerge("Podcast31248_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						//Only restore the saved position when the displayed track is not the one being played
						boolean isCurrentlyPlaying = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (!isCurrentlyPlaying)
							restoreProgress(item.uri);
					}
					
					// Download, cancel and delete visibility depends on cache state, which is only
					// known from this point.
					updateMenuItems();
				}
			}
		}
		
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * BlinkTimer runs this runnable on its own schedule; each run toggles the current-time text,
	 * giving the blink that startBlink begins and stopBlink ends. Nothing happens until
	 * showCurrentTime has looked up currentTimeText.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Lazy lookup; onStop clears seekBar, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Refreshes the seek bar once a second while the service is playing. It reposts itself only
	 * while isPlaying is true, so pausing or stopping ends the loop and setupSeekBar starts it
	 * again; when the service plays a different track, the bar is left alone but the loop keeps
	 * running.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if ((seekBar != null) && (audioService != null))
			{
				if ((audioService.isPlaying()) || (audioService.isPaused()))
				{
					int position = 0;
					// Position comes from the service only for the displayed track of the same
					// playlist; e.g. a position of 83000 ms sets progress 83000 and shows
					// formatMillis(83000).
					if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
					{
						position = audioService.getPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							showCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
					
					//Schedule next update if necessary
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * Delegates to the shared parentChecker with this activity and the key "material".
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Prefers the cache service's status for uri and falls back to defaultState when the service
	 * is unbound or reports NONE. E.g. DOWNLOADED with default PLAYING stays DOWNLOADED, while
	 * NONE with default STOPPED gives STOPPED.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(uri);
		
		return CacheItem.CacheState.NONE != state ? state : defaultState;
	}
	
	/**
	 * A tint of -1 means no foreground colour was supplied: the colour is then read through the
	 * theme's toolbar_theme attribute, and if that attribute is absent the current tintColor
	 * stays. Any other value becomes the new tint.
	 */
	private void applyToolbarTint(int tint)
	{
		if (tint == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int style = ThemeUtils.createThemedContext(this, toolbarTheme);
				tint = tintColor = ThemeUtils.resolveColor(style);
			}
		}
		else
			tintColor = tint;
		
		// SRC_IN replaces the icon colour with the tint while keeping the icon's alpha shape; the
		// five text views below get the same colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}
	
	/**
	 * Starting the service before binding keeps it alive after this activity unbinds. When already
	 * bound, onServiceConnected will not run again, so the seek bar is refreshed directly.
	 */
	private void startPlayback(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			playerBindRequested = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}
	
	/**
	 * Skips ids already in the menu, so the repeated checks in onCreateContextMenu can add the
	 * same id, such as 16 or 17, without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, stringId);
	}
	
	/**
	 * STOPPED and READY clear the status text; every other state shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	/**
	 * True only for a non-empty uri equal to the displayed track's uri, so the empty string from
	 * getCurrentFileUri never matches.
	 */
	private boolean isCurrentFile(String uri)
	{
		return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUri()));
	}
	
	/**
	 * Plays the displayed track. The service is switched to this playlist and the file player, and
	 * reset, before any PLAY intent is built. Paths in order: local files play
	 * directly; cached items play from the cache; otherwise STREAM mode streams, and any other
	 * mode downloads with autoplay. A live or non-downloadable item that is not a local
	 * file starts nothing.
	 */
	private void playTrack(PlayMode playMode)
	{
		// Nothing happens when there is no playlist or the playlist rejects trackIndex as an
		// index.
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
			return;
		
		//Switch the service to this playlist and to the file player
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Marking the service active and pointing it at this playlist happens before any PLAY
			// intent, so the TRACK_INDEX extra refers to this playlist.
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		Intent intent = null;
		int seekPosition = 0;
		
		//Local files are played directly
		if (item.isLocalFile())
		{
			intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
			
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			
			// The seek bar position in milliseconds becomes SEEK_TO and is stored as this item's
			// progress; e.g. a bar at 90000 resumes playback 90 seconds in.
			seekPosition = getSeekPosition();
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);
			
			showCacheStatus(CacheItem.CacheState.PLAYING);
			
			startPlayback(intent);
		}
		else
		{
			// Live streams and items that are not downloadable fall through here with nothing
			// started.
			if ((!item.isLiveStream()) && (item.isDownloadable()))
			{
				if (cacheService != null)
				{
					if (cacheService.isAvailable(item.uri))
					{
						//Play from cache
						intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
						
						seekPosition = getSeekPosition();
						intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(item.uri, seekPosition);
						
						CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
						// When the service is already streaming this same file, the status reads
						// STREAMING rather than PLAYING.
						if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()))
							status = CacheItem.CacheState.STREAMING;
						
						showCacheStatus(status);
						
						startPlayback(intent);
					}
					else
					{
						if (playMode == PlayMode.STREAM)
						{
							//Play streaming audio
							intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
							
							seekPosition = getSeekPosition();
							intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							
							CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
							// Conversely, a stream request for a file the service already plays
							// locally is labelled PLAYING.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isLocalPlayback()))
								status = CacheItem.CacheState.PLAYING;
							
							showCacheStatus(status);
							
							startPlayback(intent);
						}
						else
						{
							if (canDownload(item.uri))
							{
								// Download path: used only when canDownload allows it; the seek
								// position is saved first, then the download is requested with the
								// second argument true, and a false return shows an error toast.
								String url = item.uri;
								if ((url != null) && (url.length() > 0))
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										//Save current seek position, download and autoplay
										cacheService.setProgress(item.uri, getSeekPosition());
										if (!cacheService.download(url, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Only DOWNLOADING counts; a QUEUED entry gives false, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
			return false;
		
		return (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * False when the cache service is unbound or the status is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState status = cacheService.getStatus(uri);
		return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
				(status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * Decides whether a cancel option is offered, so both waiting and running downloads count.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState status = cacheService.getStatus(uri);
		return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Makes index the displayed track, fills the episode views from its item, then syncs cache
	 * status, saved position, menus and playback controls. An index the playlist has no item for
	 * leaves the screen and trackIndex unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String dateString = "";
		// A parsed date is shown as a span relative to now at minute resolution with abbreviated
		// words and month; a date DateParser cannot parse is shown as the raw string.
		if ((item.date != null) && (item.date.length() > 0))
		{
			Date date = DateParser.parse(item.date);
			Date dateNow = new Date();
			if (date != null)
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateString = item.date;
		}
		
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
		
		textView = (TextView) findViewById(R.id.track_text);
		if ((trackIndex == -1) || (playlist == null))
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			// One-based position in the playlist; index 0 of a 12-item playlist fills x_of_y with
			// 1 and 12.
			String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if ((dateString == null) || (dateString.length() <= 0))
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			if (textView != null)
			{
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText(description != null ? description : getString(R.string.no_description));
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView workText = (TextView) findViewById(R.id.artist_text);
		String artistString = "";
		if (artistString.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			
			if (workText != null)
			{
				workText.setText(artistString);
				workText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			
			if (workText != null)
				workText.setVisibility(View.GONE);
		}
		
		updateCacheStatus(item.uri);
		
		//Hide the download progress bar unless this item is downloading
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		//Restore the saved playback position
		restoreProgress(item.uri);
		
		// duration is in seconds while the seek bar counts milliseconds, so a 1800-second item
		// sets max 1800000; a duration of zero or less leaves the previous max and total text.
		if (item.duration > 0)
		{
			showTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		
		// Menu items and playback controls are refreshed last because they read the trackIndex set
		// above.
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		String subTitle = "Podcast (" + ResourceLookup.getName(this, sourceId) + ")";
	}
	
	/**
	 * Only a saved position above zero is applied; zero or no entry leaves the bar and time text
	 * as they are.
	 */
	private void restoreProgress(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					showCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a click on the container runs the same action
	 * as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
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
	 * Mirrors the service state onto this screen without checking that the service plays the
	 * displayed track; the STATE_CHANGED handler in AudioServiceReceiver adds that check.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			
			// Paused stops the blink; Playing, Stopped and Preparing make the time text blink, and
			// Preparing shows buffering text for a downloadable item not yet in the cache.
			AudioService.PlaybackState localState = audioService.getState();
			if (localState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();
				
				CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			}
			else if (localState == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (localState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();
				
				CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			}
			else if (localState == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isDownloadable()))
					{
						if ((cacheService == null) || (!cacheService.isAvailable(item.uri)))
						{
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
	 * treats that as no match.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		
		return "";
	}
	
	private void showTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}
	
	private void showCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}
	
	private void showStatusText(String status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(status);
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		showCurrentTime("0:00");
	}
	
	/**
	 * Zero when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		
		return 0;
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Sets visibility of the download, cancel and delete items and rebuilds the options menu only
	 * when one of them changed, so frequent progress broadcasts do not rebuild it each time.
	 * Without a cache service or playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		if ((cacheService == null) || (playlist == null))
		{
			boolean invalidate = false;
			
			if ((downloadItem != null) && (downloadItem.isVisible()))
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
			
			if (invalidate)
				supportInvalidateOptionsMenu();
			
			return;
		}
		
		boolean invalidate = false;
		
		String uri = getCurrentFileUri();
		AudioItem item = playlist.getItem(trackIndex);
		// isOnline means a downloadable item that is not yet in the cache; only such items can
		// show download or cancel.
		boolean isOnline = (item != null) && (item.isDownloadable()) && (!cacheService.isAvailable(uri));
		
		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			boolean shouldBeVisible = (isOnline) && (canDownload(uri));
			if (visible != shouldBeVisible)
			{
				invalidate = true;
				downloadItem.setVisible(shouldBeVisible);
			}
		}
		
		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			boolean shouldBeVisible = (isOnline) && (isDownloading(uri));
			if (visible != shouldBeVisible)
			{
				invalidate = true;
				cancelDownloadItem.setVisible(shouldBeVisible);
			}
		}
		
		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean shouldBeVisible = cacheService.isAvailable(getCurrentFileUri());
			if (visible != shouldBeVisible)
			{
				invalidate = true;
				deleteItem.setVisible(shouldBeVisible);
			}
		}
		
		if (invalidate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Looks the seek bar up again each time. When the service is prepared on the displayed track,
	 * max and position come from the service and the once-a-second updater starts if it is
	 * playing; otherwise the cached position for the displayed item is shown.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
			boolean sameTrack = ((samePlaylist) && (audioService.currentTrackIndex == trackIndex));
			//If service is prepared and is playing the same track, show current position and duration
			if ((audioService.isPrepared()) && (sameTrack))
			{
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					showCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				showTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				//Show last cached position
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
				if ((cacheService != null) && (item != null))
				{
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						showCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// A user drag seeks the service only when it plays the displayed track; in both cases
			// the time text is updated and the position is stored in the cache, so the next play
			// starts from it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if ((fromUser) && (audioService != null))
					{
						if (((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex))
							audioService.seekTo(progress);
						
						showCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (cacheService != null)
						{
							String currFileUri = getCurrentFileUri();
							cacheService.setProgress(currFileUri, progress);
						}
					}
				}
				
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			// Pause is shown only when the service is playing this exact track of this playlist.
			updatePlayPauseButtons((audioService.isPlaying()) && (samePlaylist) && (sameTrack));
		}
	}
	
	/**
	 * Does nothing until showCurrentTime has looked up currentTimeText; the text is set visible as
	 * the blink starts.
	 */
	private void startBlink()
	{
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}
	
	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * The go-to-current item is shown only when the service holds this playlist, a track is
	 * displayed, and that track is not the playlist's current one; the menu is rebuilt only on a
	 * change.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && (isServicePlayingPlaylist()) && (!isCurrentTrack());
			if (isVisible != shouldBeVisible)
			{
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Acts only when the service plays the displayed track of this playlist; the cache entry is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if ((audioService == null) || (playlist == null))
			return;
		
		if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			
			Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svcIntent);
		}
	}
	
	/**
	 * NONE when the cache service is unbound, so showTrack then hides the download progress bar.
	 */
	private CacheItem.CacheState getCacheState(String uri)
	{
		if (cacheService != null)
			return cacheService.getStatus(uri);
		
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Requires the same playlist and the same track, whereas isServicePlayingPlaylist below
	 * requires only the same playlist.
	 */
	private boolean isCurrentPlaying()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex));
	}
	
	private boolean isServicePlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}
	
	/**
	 * A background of -1 keeps the current colours; the foreground goes to applyToolbarTint, where
	 * -1 means take the tint from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		if (background != -1)
		{
			toolbarColor = background;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTint(foreground);
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31248_activity_title);
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Puts a content ad into contentAdLayout once the superclass's delayed ad load has run.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast31248_activity_title);
		
		// The playback controls are inflated from episode_controls into the music_controls stub;
		// NO_ID lets the inflated view keep its own id, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
		// Play and pause get click listeners and long-press context menus; the container only gets
		// the context menu here, its click listener comes from updatePlayPauseButtons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// The podcast's resource id is resolved by name only once per instance.
		if (sourceId == -1)
			sourceId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31248");
		
		if (savedInstanceState != null)
		{
			//If we have a playlist but the activity was recreated, show the saved track
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31248_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		//Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the tint from the toolbar theme until a colour swatch arrives.
		applyToolbarTint(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ((cacheService == null) || (playlist == null))
			return;
		
		// Items that are in the cache, not downloadable or missing get play, pause and stop
		// entries; other items get download, cancel and stream entries. Rewind and delete are
		// checked in both cases; ids 11 to 19 are handled in onContextItemSelected.
		AudioItem item = playlist.getItem(trackIndex);
		if ((item == null) || (!item.isDownloadable()) || (cacheService.isAvailable(getCurrentFileUri())))
		{
			if (audioService == null)
			{
				if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				
				if ((isCurrentPlaying()) && (audioService.isPlaying()))
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if ((downloadEnabled) && (canDownload(getCurrentFileUri())))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			
			String uri = getCurrentFileUri();
			boolean canStream = false;
			if (cacheService != null)
			{
				CacheItem.CacheState status = cacheService.getStatus(uri);
				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) &&
						(status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED));
			}
			
			if (canStream)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			
			if ((isCurrentPlaying()) && (audioService.isPlaying()))
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			
			if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		
		// Rewind is offered only when the seek bar stands past zero.
		if ((seekBar != null) && (seekBar.getProgress() > 0))
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		
		if (cacheService.isAvailable(getCurrentFileUri()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 15:
			case 14:
			{
				// Id 15 plays with the default mode, id 14 forces STREAM.
				PlayMode mode = (item.getItemId() == 15 ? playMode : PlayMode.STREAM);
				playTrack(mode);
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			case 16:
			{
				if (isCurrentPlaying())
					pausePlayback();
				
				return true;
			}
			
			case 17:
			{
				if (isServicePlayingPlaylist())
				{
					// STOP is sent whenever the service holds this playlist, even when it plays a
					// different track than the one shown.
					Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				
				return true;
			}
			
			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which may differ from the displayed one; the seek bar resets only when the service
			// plays the displayed track.
			case 18:
			{
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							cacheService.setProgress(item2.uri, 0);
					}
					
					if ((getSeekBar() != null) && (isCurrentPlaying()))
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				
				return true;
			}
			
			// Download without autoplay; when the cache service is not bound, the request is sent
			// as a DOWNLOAD intent with the uri and AUTOPLAY false.
			case 12:
			{
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
					svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				
				return true;
			}
			
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						// A fresh notification id and a PendingIntent for this playlist and track
						// are handed over with the download, either directly to the bound service
						// or as the AUTOPLAY_INTENT extra.
						int notificationId = IdGenerator.nextId();
						PendingIntent intent = Podcast31248.createDownloadIntent(this, playlist, trackIndex, item2.title, notificationId);
						if (cacheService != null)
							cacheService.startDownload(getCurrentFileUri(), false, true, intent);
						else
						{
							Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
							svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", intent);
							startService(svcIntent);
						}
						
						getActivityTitleForAnalytics();
					}
				}
				
				return true;
			}
			
			case 19:
			{
				if (cacheService != null)
					cacheService.deleteCache(getCurrentFileUri());
				else
				{
					Intent svcIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
					startService(svcIntent);
				}
				
				return true;
			}
			
			// Cancel has no intent fallback; without a bound cache service it does nothing.
			case 13:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References are kept so updateMenuItems and onPrepareOptionsMenu can change these items'
		// visibility later; the share item is pinned to the toolbar with an icon when
		// shareEnabled, otherwise removed.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		//Show the share option in the toolbar when sharing is enabled
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Takes the playlist manager's current playlist when there is one and shows the intent's
	 * TRACK_INDEX; a missing extra (-1) keeps the displayed track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast31248_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}
	/**
	 * Cases that return handle their action themselves; share and preferences break out to the
	 * startActivity call at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		String shareText;
		
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.rewind:
			{
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							cacheService.setProgress(item2.uri, 0);
					}
					
					if ((getSeekBar() != null) && (isCurrentPlaying()))
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				
				return true;
			}
			
			case R.id.download:
			{
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.delete:
			{
				if (cacheService != null)
					cacheService.deleteCache(getCurrentFileUri());
				else
				{
					intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
				
				return true;
			}
			
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
						showTrack(currentTrack);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				return true;
			}
			
			case R.id.share:
			{
				// Builds "title (author, album, date) uri" inside the listening_to string; e.g.
				// author and album only give " (author, album)" then a space and the uri. Without
				// a playlist the activity title is used, without an item the title is empty.
				shareText = "";
				String title = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						title = item2.title;
						
						String author = item2.artist;
						String album = item2.album;
						String date = item2.date;
						boolean hasAuthor = ((author != null) && (author.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						if ((hasAuthor) || (hasAlbum) || (hasDate))
						{
							shareText = " (";
							if (hasAuthor)
							{
								shareText += author;
								if (hasAlbum)
									shareText += (", " + album);
								
								if (hasDate)
								{
									Date value = DateParser.parse(date);
									if (value != null)
										shareText += (", " + DateUtils.formatDateTime(this, value.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
							else
							{
								if (hasAlbum)
								{
									shareText += album;
									if (hasDate)
									{
										Date value = DateParser.parse(date);
										if (value != null)
											shareText += (", " + DateUtils.formatDateTime(this, value.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							// A date alone was not added by either branch above, so it follows "
							// (" here without a leading comma.
							if (hasDate && !hasAuthor && !hasAlbum)
							{
								Date value = DateParser.parse(date);
								if (value != null)
									shareText += DateUtils.formatDateTime(this, value.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							
							title += (shareText + ")");
						}
						
						title += " ";
						
						String url = item2.uri;
						title += url;
					}
					else
						title = "";
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				shareText = getString(R.string.listening_to, title);
				
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				break;
			}
			
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		
		startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Recomputes all visibilities on each menu preparation, unlike updateMenuItems, which only
	 * touches items that changed; go-to-current needs the service to hold this playlist with a
	 * current track other than the displayed one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if ((playlist == null) || (audioService == null))
				gotoCurrentItem.setVisible(false);
			else
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible((isPlaying) && (currentTrack != -1) && (currentTrack != trackIndex));
			}
		}
		
		if (!downloadEnabled || cacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isOnline = (item != null) && (item.isDownloadable()) && (!cacheService.isAvailable(uri));
			
			if (downloadItem != null)
				downloadItem.setVisible(isOnline && canDownload(uri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isOnline && isQueuedOrDownloading(uri));
			
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isAvailable(getCurrentFileUri()));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The saved index is read back in onCreate under the same "Track" key.
		super.onSaveInstanceState(savedInstanceState);
		
		//Remember the displayed track
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Restores the playlist and displayed track before binding, so the connection callbacks find
	 * trackIndex set. setupSeekBar at the end only acts once audioService is set;
	 * onServiceConnected calls it again after binding.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		//Can we restore the current playlist?
		if (playlist == null)
			playlist = Podcast31248_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				//Try to get track index from the intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
			else
				showTrack(trackIndex);
		}
		
		// Re-read on every start, so a changed preference applies when returning from the
		// preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		//Bind to the player service
		if (!serviceBound)
		{
			if (!playerBindRequested)
			{
				playerBindRequested = true;
				
				// The player service is bound with BIND_AUTO_CREATE but not started here;
				// startPlayback starts it when playback begins.
				Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		
		if (!cacheBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;
				//Start cache service
				Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds; BIND_IMPORTANT raises its priority while bound.
				startService(intent);
				
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			//Service still bound
			if (cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.requestMerge("Podcast31248_cache.dat");
			}
		}
		
		// Each receiver is created only when onStop has cleared it, so none is registered twice.
		if (audioServiceReceiver == null)
		{
			//Start listening for state changes from audioService
			IntentFilter audioIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			//Listen for download progress
			IntentFilter downloadIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}
		
		setupSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Requests a cache save before cacheService is set to null below.
		AudioCacheService.requestSave(this, cacheService);
		
		//Unbind audio service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		
		//Unbind cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		//Remove all receivers registered in onStart()
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cached view references are dropped so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Handles the player broadcasts registered in onStart and keeps the controls in step with the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");
				
				// Controls show playback only for player type 2 with an item that matches the
				// playlist's current item, and only when that is the displayed track.
				if ((playerType != 2) || (playlist == null) || (audioItem == null) ||
						(playlist.getCurrentIndex() != trackIndex) || (!audioItem.isSameAs(playlist.getCurrentItem())))
				{
					//The displayed track is not the one playing: reset the controls
					resetProgress();
					
					updatePlayPauseButtons(false);
					startBlink();
				}
				else
				{
					// valueOf throws IllegalArgumentException for a name that is no PlaybackState
					// and NullPointerException when the STATE extra is missing.
					AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
					
					updatePlayPauseButtons(pbState == AudioService.PlaybackState.Playing);
					
					CacheItem.CacheState status = CacheItem.CacheState.NONE;
					if (pbState == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startBlink();
						
						status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
					}
					else if (pbState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						
						status = CacheItem.CacheState.PAUSED;
					}
					else if (pbState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						
						status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					}
					else if (pbState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && (item.isDownloadable()))
							{
								if ((cacheService == null) || (!cacheService.isAvailable(item.uri)))
								{
									showStatusText(getString(R.string.buffering));
								}
							}
						}
						
						// Preparing returns early so showCacheStatus below does not overwrite the
						// buffering text; any other unlisted state also returns without a status
						// change.
						return;
					}
					else
						return;
					
					showCacheStatus(status);
					
					//Update the go-to-current-track menu item
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates for other files are ignored; for the displayed file the bar,
				// time text and saved progress follow the service.
				String fileUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				boolean isCurrentFile = isCurrentFile(fileUri);
				if (isCurrentFile)
				{
					int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					
					if (cacheService != null)
						cacheService.setProgress(fileUri, position);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//Not handled
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action))
			{
				//Show the track the service switched to
				int index = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				// Ignored when that track is already shown or the service plays another playlist.
				if ((index != trackIndex) && (isServicePlayingPlaylist()))
					showTrack(index);
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action))
			{
				// Any player error is shown as the ERROR cache state while the service is bound.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}
	
	/**
	 * Handles the cache service broadcasts, and acts only on those whose uri is the displayed
	 * track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (cacheFileName != null)
				{
					if ((cacheFileName.equals("audio_cache.dat")) || (cacheFileName.equals("Podcast31248_cache.dat")))
						updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
						updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// A download finished or found already cached: the progress bar hides and
						// the menu switches from download to delete.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						
						CacheItem.CacheState downloadedStatus = CacheItem.CacheState.DOWNLOADED;
						
						//Store the downloaded status, with the current play position when the player has one
						if (cacheService != null)
						{
							if (playlist != null)
							{
								int playPoint = -1;
								if (isCurrentPlaying())
									playPoint = audioService.getPosition();
								
								// playPoint stays -1 unless the audio service plays this track. In that
								// case only the status is stored and the saved position is kept.
								if (playPoint != -1)
									cacheService.setProgressAndStatus(fromUri, playPoint, downloadedStatus);
								else
									cacheService.setStatus(fromUri, downloadedStatus);
							}
						}
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// The deleted text stays for 4500 ms, then is replaced by PLAYING, PAUSED
						// or the current cache status, and the menu items are refreshed.
						showStatusText(context.getString(R.string.status_deleted));
						if (uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable()
							{
								public final void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheState.PAUSED);
										else
										{
											if (cacheService != null)
												showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
										}
									}
									else
									{
										//Audio service is not bound
										if (cacheService != null)
											showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
									}
									
									updateMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast31248_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
						
						//Show the error message if there is one, else the generic error status
						if ((errorMessage != null) && (errorMessage.length() > 0))
							showStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						String statusName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
						if (statusName != null)
						{
							// valueOf throws IllegalArgumentException for a name that is no
							// CacheState.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles file downloader broadcasts for the displayed track's uri: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long downloaded = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);
						// With a known total, both byte counts go through toProgressUnits before
						// being used as int progress values, and the bar hides once step reaches
						// max. A total of zero shows only the downloaded amount and leaves the bar
						// as it was.
						if (total > 0)
						{
							showStatusText(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int step = TimeFormatter.toProgressUnits(downloaded);
							int max = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(step);
								downloadProgress.setVisibility(step < max ? View.VISIBLE : View.GONE);
							}
						}
						else
							showStatusText(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
						
						// Refreshed on each progress event; updateMenuItems only rebuilds the menu
						// when a visibility changes.
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
						
						if ((errorMessage != null) && (errorMessage.length() > 0))
							showStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						
						// After an error the progress bar is hidden and the menu items are
						// refreshed.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
