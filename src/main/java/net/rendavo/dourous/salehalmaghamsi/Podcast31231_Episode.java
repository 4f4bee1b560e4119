/*
 * Runs the screen for one podcast episode: it shows the episode's details and drives play, pause,
 * seek, download, cancel and delete through a playback service and a cache service. In onStart it
 * loads the playlist from Podcast31231_PlaylistManager, shows the track from the saved index or
 * the intent's TRACK_INDEX extra, binds AudioService and AudioCacheService, and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every onStart has to rebind and re-register. Requests reach the services as direct
 * calls when a service is bound, or as action intents when it is not. The services answer through
 * broadcasts, which update the status text, seek bar, buttons and menu. Almost every method reads
 * the shared trackList and thisTrack pair, and getCurrentFile turns that pair into the episode URI
 * that each broadcast is matched against.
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

public class Podcast31231_Episode extends AndromoActivity {

	/**
	 * Starting tint for the controls and texts; applyThemeColor overwrites it with the toolbar
	 * theme colour or the swatch title colour.
	 */
	private int  themeColor   = -536870913;
	/**
	 * Background for the controls and header, set only when onToolbarSwatchReady gets a body
	 * colour other than -1.
	 */
	private int  toolbarColor = 0;

	/**
	 * Static gate: the download entries appear in the context menu and the options menu only while
	 * this is true.
	 */
	private static boolean downloadsEnabled;

	/**
	 * -1 means not yet looked up; onCreate resolves it by name through ResourceLookup, and
	 * showTrack uses it to build the page name.
	 */
	int podcastId  = -1;

	/**
	 * View references are filled lazily by findViewById and stay null if the layout lacks the
	 * view, so every use checks for null first.
	 */
	private ImageButton   playButton;
	private ImageButton   pauseButton;
	private SeekBar       seekBar;
	private ProgressBar   downloadProgress;
	private TextView      totalTimeText;
	private TextView      currentTimeText;
	private TextView      statusText;
	private View          buttonsView;

	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, which is why
	 * every visibility update checks them first.
	 */
	private MenuItem      goToCurrentTrackItem;
	private MenuItem      downloadItem;
	private MenuItem      cancelDownloadItem;
	private MenuItem      deleteItem;

	/**
	 * For each service, the Bound flag turns true in the connection callback, and the
	 * BindRequested flag stops onStart from binding again while a bind is still pending; onStop
	 * clears both flags.
	 */
	private AudioService        audioService;
	private boolean             serviceBound;
	private boolean             serviceBindRequested;
	private AudioCacheService   audioCacheService;
	private boolean             cacheServiceBound;
	private boolean             cacheBindRequested;

	/**
	 * Shared playlist. onServiceConnected may swap it for the service's own instance when both
	 * describe the same playlist, so that their current index and state stay in step.
	 */
	private Playlist       trackList;
	/**
	 * Index of the shown episode; -1 means none. It is saved under "Track" and restored in
	 * onCreate, and getCurrentFile maps it to a URI.
	 */
	private int            thisTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean             shareEnabled = false;
	/**
	 * Only a default: onStart replaces it with the preference from PodcastPreferences every time
	 * the screen starts.
	 */
	private PlayMode            playMode = PlayMode.STREAM;
	/**
	 * A non-null receiver means it is registered with broadcastManager; onStop unregisters each
	 * one and nulls it again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped on each run of statusBlinker to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean             statusBlinkVisible;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; it runs the
	 * delayed status restore after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * All receivers use this local manager, so they only hear broadcasts sent inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31231_activity_title);

		// The controls layout is put into the stub at runtime; if inflation gives nothing back,
		// the stub is hidden so it takes up no space.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and their container are all registered for the context menu, so a long press
		// on any of them opens the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = ResourceLookup.getId(this, "net.rendavo.dourous.salehalmaghamsi.Podcast31231");
		}

		// The restored index is kept in thisTrack, and onStart shows it once the playlist is
		// available.
		if (savedInstanceState != null) {
			thisTrack = savedInstanceState.getInt("Track");
			if ( (trackList != null) && (thisTrack != -1) ) {
				showTrack(thisTrack);
			}
		}

		if ( (trackList != null) && (thisTrack == -1) ) {
			final Intent i = getIntent();
			if (i != null) {
				final int track = i.getIntExtra("TRACK_INDEX", -1);
				trackList = Podcast31231_PlaylistManager.getLoadedPlaylist();
				showTrack(track);
			}
		}

		// Starts the ad load for the content area; onDelayedAdLoad repeats this call later.
		AdLoader.loadAd(Podcast31231_Episode.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyThemeColor resolve the colour from the toolbar theme attribute
		// rather than take a given value.
		applyThemeColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31231_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Called with the colours taken from the toolbar swatch. A body colour of -1 leaves the
	 * backgrounds alone, while the title colour is always passed on, and -1 there again means the
	 * theme is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
		if (bodyTextColor != -1) {
			toolbarColor = bodyTextColor;

			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			final LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(titleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles context-menu ids 11 to 19, the same ids onCreateContextMenu adds. Each case either
	 * returns true or breaks to the final return true, so these ids never reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

			// Download and play: it builds an autoplay PendingIntent with a new notification id,
			// then hands it to the bound cache service or puts it into a DOWNLOAD intent with
			// AUTOPLAY true. This lets the service start playback when the file arrives.
			case 11: {
				if (trackList != null) {
					final AudioItem localItem = trackList.getItem(thisTrack);
					if (localItem != null) {
						final int notificationId = IdGenerator.nextId();
						final PendingIntent autoplayIntent = Podcast31231.createAutoplayIntent(this, trackList, thisTrack, localItem.title, notificationId);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else {
							final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(i);
						}
						break;
					}
				}
				return true;
			}

			// Download only: the same two routes as above, but with autoplay false and no
			// PendingIntent.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}

			// Cancel needs the bound service; with no service bound the item does nothing and
			// still reports that it was handled.
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			// Streams whatever the saved play mode says; id 15 uses that mode instead.
			case 14: {
				playTrack(PlayMode.STREAM);
				break;
			}

			case 15: {
				playTrack(playMode);
				break;
			}

			// Pause is sent only when the service is on the shown track, so it cannot pause a
			// different episode.
			case 16: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}

			// Stop is sent as an intent only while the service plays this playlist; it does not
			// matter which track is playing.
			case 17: {
				if (isPlayingThisPodcast()) {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}

			// Rewind seeks the service to 0 and clears the saved progress of the service's current
			// item. The seek bar is reset only when that item is the shown track.
			case 18: {
				if (isPlayingThisPodcast()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (trackList != null) {
							final AudioItem audioItem = trackList.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					if ( (getSeekBar() != null) && (isPlayingCurrentTrack()) ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			// Delete takes the same direct-call-or-intent route as the download actions, with the
			// DELETE action.
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				}
				else {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		if (contextMenu == null) {
			return;
		}

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if ( (audioCacheService == null) || (trackList == null) ) {
			return;
		}

		// First branch: the episode can be downloaded and is not cached yet. It offers download,
		// cancel or stream, each as the cache state allows, plus pause and stop when the service
		// is on this track.
		final AudioItem localItem = trackList.getItem(thisTrack);
		if ( (localItem != null) && (localItem.isDownloadable()) && (!audioCacheService.isAvailable(getCurrentFile())) ) {
			if ( (downloadsEnabled) && (canDownload(getCurrentFile())) ) {
				addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
			}

			if (canStream(getCurrentFile())) {
				addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
			}

			// Pause needs the service to be on this track and playing; stop also accepts paused.
			if ( (isPlayingCurrentTrack() && (audioService.isPlaying())) ) {
				addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
			}

			if ( (isPlayingCurrentTrack() && ((audioService.isPlaying()) || (audioService.isPaused())))) {
				addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null) {
			if ( (!isPlayingCurrentTrack() || (!audioService.isPlaying())) ) {
				addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
			}
		}
		else {
			if ( (!isPlayingCurrentTrack() || (!audioService.isPlaying())) ) {
				addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
			}

			if ( (isPlayingCurrentTrack() && (audioService.isPlaying())) ) {
				addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
			}

			if ( (isPlayingCurrentTrack() && ((audioService.isPlaying()) || (audioService.isPaused())))) {
				addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind appears only when the seek bar is past 0. This reads the field directly, so after
		// onStop has nulled it the item is left out until setupSeekBar looks it up again.
		if ( (seekBar != null) && (seekBar.getProgress() > 0) ) {
			addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isAvailable(getCurrentFile())) {
			addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an entry only when the menu has no item with that id yet, so each id appears at most
	 * once even if the base class already added it.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu contextMenu, final int itemId, final int titleRes) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, titleRes);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so that onPrepareOptionsMenu, updateMenuItems and
		// updateGoToCurrentItem can toggle visibility later without searching the menu.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem         = menu.findItem(R.id.download);
		cancelDownloadItem   = menu.findItem(R.id.cancel_download);
		deleteItem           = menu.findItem(R.id.delete);

		// Share is pinned to the toolbar with an icon while shareEnabled is true, and removed from
		// the menu otherwise.
		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist pl = Podcast31231_PlaylistManager.getLoadedPlaylist();
			if (pl != null) {
				trackList = pl;
			}

			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			// Jumps to the playlist's current index. A toast explains when there is no current
			// track or no playlist at all.
			case R.id.goto_current_track: {
				if (trackList != null) {
					final int trackIndex = trackList.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				}
				else {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", getCurrentFile());
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}

			case R.id.preferences: {
				final Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}

			// Builds the share text as "title (first field, second field, date) uri" from the
			// item's artist, album and date, keeping only the non-empty parts. For example, title
			// "Ep 5" with artist "Host" and no album or date gives "Ep 5 (Host) " followed by the
			// URI.
			case R.id.share: {
				String details = "";

				String tracktitle;
				tracktitle = getTitle().toString();

				if (trackList != null) {
					final AudioItem audioItem = trackList.getItem(thisTrack);
					if (audioItem != null) {
						String title  = audioItem.title;
						String author = audioItem.artist;
						String artist = audioItem.album;
						String pubDate = audioItem.date;

						final boolean hasAuthor = ( (author != null) && (author.length() > 0) );
						final boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
						final boolean hasDate   = ( (pubDate != null) && (pubDate.length() > 0) );

						if ( (hasAuthor) || (hasArtist) || (hasDate) ) {
							details = title + " (";

							if (hasAuthor) {
								details = details + author;
								if (hasArtist) {
									details = details + ", " + artist;
								}
								// The date goes in only if DateParser can read it; an unreadable
								// date is left out, but the text built before it stays.
								if (hasDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasArtist) {
								details = details + artist;
								if (hasDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								final Date date = DateParser.parse(pubDate);
								if (date != null) {
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title = details + ")";
						}

						details = title + " " + audioItem.uri;
					}
					// Once a playlist exists, the window title is replaced by details, which stays
					// empty when the playlist has no item at thisTrack.
					tracktitle = details;
				}

				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The listening_to string resource wraps the text before it goes to the system
				// share chooser as plain text.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, tracktitle));
				startActivity(share);
				return true;
			}

			// Same steps as context item 18: seek the service to 0, clear the saved progress of
			// its current item, and reset the bar only for the shown track.
			case R.id.rewind: {
				if (isPlayingThisPodcast()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (trackList != null) {
							final AudioItem audioItem = trackList.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					if ( (getSeekBar() != null) && (isPlayingCurrentTrack()) ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.stop: {
				if (isPlayingThisPodcast()) {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the menu is shown. Go-to-current is offered only when the service holds the
	 * same playlist and that playlist's current index is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (goToCurrentTrackItem != null) {
			if ( (trackList != null) && (audioService != null) ) {
				final boolean samePlaylist = trackList.isSamePlaylist(audioService.getPlaylist());
				final int     trackIndex   = trackList.getCurrentIndex();

				goToCurrentTrackItem.setVisible( (samePlaylist) && (trackIndex != -1) && (trackIndex != thisTrack) );
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// The download entries depend on downloadsEnabled, a bound cache service and a playlist,
		// and all three are hidden if any of these is missing. Cancel shows for queued or
		// downloading files, and delete only for cached downloadable items.
		if ( (downloadsEnabled) && (audioCacheService != null) && (trackList != null) ) {
			final String uri = getCurrentFile();

			final AudioItem localItem = trackList.getItem(thisTrack);

			final boolean downloadableNotCached = (localItem != null) && (localItem.isDownloadable()) && (!audioCacheService.isAvailable(uri));

			if (downloadItem != null) {
				downloadItem.setVisible( (downloadableNotCached) && (canDownload(uri)) );
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible( (downloadableNotCached) && (isQueuedOrDownloading(uri)) );
			}

			if (deleteItem != null) {
				deleteItem.setVisible( (localItem != null) && (localItem.isDownloadable()) && (audioCacheService.isAvailable(getCurrentFile())) );
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Stores the shown index so that onCreate can restore it after the activity is recreated.
		outstate.putInt("Track", thisTrack);
	}

	/**
	 * The order matters. The playlist and track are shown first, while the services may still be
	 * unbound, and the connection callbacks later fill in the status and seek position. Binding is
	 * asynchronous, so the receivers and the seek bar are set up before any callback arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Takes the manager's loaded playlist only when none is held yet, keeping an instance
		// adopted from the service.
		if (trackList == null) {
			trackList = Podcast31231_PlaylistManager.getLoadedPlaylist();
		}

		if (trackList != null) {
			int track = -1;

			if (thisTrack != -1) {
				track = thisTrack;
				showTrack(track);
			}
			else {
				final Intent i = getIntent();
				if (i != null) {
					track = i.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		// Re-read on each start, so a change made in PodcastPreferences applies when the user
		// comes back to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, not started; the bind intent carries the START action
		// and player type 2.
		if ( (!serviceBound) && (!serviceBindRequested) ) {
			serviceBindRequested = true;

			final Intent startIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so by Android's rules it keeps running
		// after onStop unbinds it; BIND_IMPORTANT raises its priority while bound.
		if ( (!cacheServiceBound) && (!cacheBindRequested) ) {
			cacheBindRequested = true;

			final Intent startIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ( (cacheServiceBound) && (audioCacheService != null) ) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Podcast31231_cache.dat");
		}

		// Each receiver is registered only if its field is null, so a second onStart without an
		// onStop cannot register it twice.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");

			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Sets the seek bar from the cached progress or, once bound, from the live player.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding, while audioCacheService still holds the bound instance, which may
		// be null.
		AudioCacheService.requestSave(this, audioCacheService);

		// The flags and the references are cleared together, so the next onStart binds again from
		// scratch.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these views makes later calls look them up again. It also ends the
		// progressUpdater loop, which stops rescheduling once seekBar is null.
		statusText = null;
		seekBar = null;
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	private PlayClickListener  playClickListener  = new PlayClickListener();

	/**
	 * Play with the preferred mode; updateControlButtons also sets this listener on the container
	 * while nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playMode);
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
	 * Reconciles the service's playlist with this screen's. An empty service playlist receives
	 * ours. A matching one is adopted so both share one instance. A different playlist that is not
	 * preparing, playing or paused is replaced. One that is active is left alone so that other
	 * playback is not interrupted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;

			// If the reference gives no service, the method returns without setting serviceBound,
			// so nothing else on this screen uses the service.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// Now that the service is known, the seek bar can show the live position and the user
			// can seek.
			setupSeekBar();

			if (trackList != null) {
				final Playlist playlist = audioService.getPlaylist();
				if ( (playlist == null) || (playlist.size() == 0) ) {
					audioService.setPlaylist(trackList);
					// player type 2 is the one this podcast screen plays with
					audioService.playerType = 2;
				}
				else if (trackList.isSamePlaylist(playlist)) {
					trackList = playlist;
				}
				else if (!(
						(playlist.state == AudioService.PlaybackState.Preparing) ||
						(playlist.state == AudioService.PlaybackState.Playing)   ||
						(playlist.state == AudioService.PlaybackState.Paused)
						)) {
					audioService.setPlaylist(trackList);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the service is paused on the shown track, the blinking stops and the
					// current time stays steady.
					if ( ((trackList.getCurrentIndex() == thisTrack)) && (audioService.state == AudioService.PlaybackState.Paused) ) {
						final AudioItem localItem = trackList.getCurrentItem();
						if (localItem != null) {
							if ( (localItem.isSameAs(audioService.getCurrentItem())) ) {
								stopStatusBlink();
							}
						}
					}
				}
			}
			else {
				final Playlist playlist = audioService.getPlaylist();
				if ( (playlist != null) && (playlist.size() > 0) ) {
					if (audioService.getPlayerType() == 2) {
						final String className = getClass().getName();
						if ( (className.equals(playlist.activityClassName)) || (className.contains(playlist.classNameFragment)) ) {
							trackList = playlist;
							showTrack(trackList.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		// Selects the shared cache file and merges the podcast's own file into it, then refreshes
		// the status and menu for the shown episode.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			// serviceBound is set above even when the reference gives null; everything below runs
			// only with a real service.
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.requestMerge("Podcast31231_cache.dat");

				if (trackList != null) {
					final AudioItem localItem = trackList.getItem(thisTrack);
					if (localItem != null) {
						refreshCacheStatus(localItem.uri);

						boolean isCurrentItem = false;
						if ( (audioService != null) && ((trackList.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == thisTrack)) ) {
							isCurrentItem = true;
						}

						// Cached progress is restored only when the service is not on this track,
						// because setupSeekBar already shows the live position in that case.
						if (!isCurrentItem) {
							restoreSeekProgress(localItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives playback broadcasts from the audio service and applies them only when they concern
	 * the episode on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				final int    playerType    = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);

				final AudioItem localItem  = intent.getParcelableExtra("net.rendavo.dourous.salehalmaghamsi.extra.CURRENT_ITEM");

				// A state change applies to the screen only if it came from player type 2, the
				// playlist's current index is the shown track, and the broadcast item matches that
				// playlist item. Any other change resets the progress and shows the play button.
				if ( (playerType == 2) && (trackList != null) && (localItem != null)
						&& (trackList.getCurrentIndex() == thisTrack) && (localItem.isSameAs(trackList.getCurrentItem())) ) {
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other name and for null.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					updateControlButtons(state == AudioService.PlaybackState.Playing);

					// Playing: setupSeekBar restarts the once-per-second progress updates. The
					// status uses the cache state, falling back to PLAYING while the cache reports
					// NONE.
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startStatusBlink();

						final CacheItem.CacheState cacheState = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
						setStatusFromCache(cacheState);

						updateGoToCurrentItem();
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();

						setStatusFromCache(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startStatusBlink();

						final CacheItem.CacheState cacheState = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
						setStatusFromCache(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();

						if (trackList != null) {
							final AudioItem item = trackList.getItem(thisTrack);
							if (item != null) {
								if ( (item.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))) ) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else {
					resetProgress();
					updateControlButtons(false);
					startStatusBlink();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates count only for the shown file. They move the bar and the time
				// text, and they are stored in the cache so that playback can resume there.
				final String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if (isCurrentFile(filename)) {
					final int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track, but only while the service
				// plays this playlist.
				final int trackIndex = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", -1);
				if ( (trackIndex != thisTrack) && (isPlayingThisPodcast()) ) {
					showTrack(trackIndex);
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
				// Errors are ignored while no audio service is bound.
				if (audioService == null) {
					return;
				}

				setStatusFromCache(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors, but only for the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						// With a known total (max > 0), the text shows "x of y" and both byte
						// counts are scaled with toProgressUnits to set the bar. The bar hides
						// itself once current reaches total. A total of 0 means unknown, so only
						// the byte count is shown.
						final long progress = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.PROGRESS_BYTES", 0);
						final long max      = intent.getLongExtra("net.rendavo.dourous.salehalmaghamsi.extra.TOTAL_BYTES", 0);

						if (max > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

							final int current = TimeFormatter.toProgressUnits(progress);
							final int total   = TimeFormatter.toProgressUnits(max);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(current);
								downloadProgress.setVisibility( (current < total) ? View.VISIBLE : View.GONE );
							}
						}
						else {
							setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						setStatusFromCache(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
						if ( (errorMessage != null) && (!errorMessage.isEmpty()) ) {
							// A non-empty error message from the downloader is shown as it is;
							// otherwise the generic ERROR label from the cache state is used.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusFromCache(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors cache service events (downloaded, deleted, cancelled, errors and status changes)
	 * onto the status text and menu for the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheName = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				// Only the shared cache file and the podcast's own file affect this menu.
				if ( (cacheName != null) && ((cacheName.equals("audio_cache.dat")) || (cacheName.equals("Podcast31231_cache.dat"))) ) {
					updateMenuItems();
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			}
			else if ( ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) ) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();

						setStatusFromCache(CacheItem.CacheState.DOWNLOADED);

						// The cache service and playlist must both be present before the
						// DOWNLOADED status is stored.
						if (audioCacheService != null) {
							if (trackList != null) {
								// -1 stands for a player not on this track. Otherwise the playback
								// position is saved together with the DOWNLOADED state, so the
								// resume point stays with the file.
								final int position = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
								if (position != -1) {
									audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {

						// "Deleted" is shown right away; 4500 ms later the status reverts to
						// PLAYING, PAUSED or whatever the cache then reports for the shown file,
						// and the menu is refreshed.
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											final CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
											setStatusFromCache(cacheState);
										}
										else if (audioService.isPaused()) {
											final CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
											setStatusFromCache(cacheState);
										}
										else if (audioCacheService != null) {
											final CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
											setStatusFromCache(cacheState);
										}
									}
									else if (audioCacheService != null) {
										final CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
										setStatusFromCache(cacheState);
									}

									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast31231_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						setStatusFromCache(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if ( (uri != null) && (uri.length() > 0) ) {
					if (uri.equals(getCurrentFile())) {
						final String errorMessage = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
						if ( (errorMessage != null) && (!errorMessage.isEmpty()) ) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusFromCache(CacheItem.CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The STATUS extra is turned into a CacheState with Enum.valueOf, so it must name
				// a constant; a null extra is skipped before that.
				final String file = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILE");
				if ( (file != null) && (file.length() > 0) ) {
					if (file.equals(getCurrentFile())) {
						final String statusString = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATUS");
						if (statusString != null) {
							final CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);

							setStatusFromCache(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * False while the cache service is unbound. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, including NONE, CANCELLED and ERROR.
	 */
	private boolean canDownload(final String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(file);
		return !(
				(state == CacheItem.CacheState.QUEUED  ) ||
				(state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) ||
				(state == CacheItem.CacheState.PLAYING   )
		);
	}

	/**
	 * Streaming is refused while the file is already streaming, downloading, downloaded, playing
	 * or paused, and whenever the cache service is unbound.
	 */
	private boolean canStream(final String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(uri);

		return !(
				(state == CacheItem.CacheState.STREAMING) ||
				(state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) ||
				(state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.PAUSED)
		);
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count here; updateMenuItems uses this
	 * narrower test for the cancel item.
	 */
	private boolean isDownloading(final String file) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(final String file) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState state = audioCacheService.getStatus(file);
		return ( (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) );
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, but changes only the items whose
	 * visibility differs and invalidates only then. The invalidation makes the framework rebuild
	 * the menu, which runs onPrepareOptionsMenu with its downloadsEnabled check.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;

		if ( (audioCacheService != null) && (trackList != null) ) {
			final String     uri       = getCurrentFile();

			final AudioItem localItem = trackList.getItem(thisTrack);
			final boolean downloadableNotCached = (localItem != null) && (localItem.isDownloadable()) && (!audioCacheService.isAvailable(uri));

			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = (downloadableNotCached) && (canDownload(uri));

				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				final boolean newVisible = (downloadableNotCached) && (isDownloading(uri));

				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = ((localItem != null) && (localItem.isDownloadable()) && (audioCacheService.isAvailable(getCurrentFile())));

				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the episode at track, or does nothing when there is no playlist or no item there, so
	 * the last track stays visible. It updates the texts, cache status, seek position and
	 * duration, then the menu and the play and pause state.
	 */
	private void showTrack(final int track) {
		if (trackList == null) {
			return;
		}

		final AudioItem localItem = trackList.getItem(track);
		if (localItem == null) {
			return;
		}

		// thisTrack changes only after the item is known to exist, so getCurrentFile never refers
		// to a missing item.
		thisTrack = track;

		final String title       = localItem.title;
		final String description = localItem.description;

		final boolean hasDate = ( (localItem.date != null) && (localItem.date.length() > 0) );
		final String dateString;
		if (hasDate) {
			// A readable date becomes a relative span measured against now with minute resolution;
			// a date DateParser cannot read is shown as the raw string.
			final Date date = DateParser.parse(localItem.date);
			final Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateString = localItem.date;
			}
		}
		else {
			dateString = "";
		}

		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = ((TextView)findViewById(R.id.track_text));
		if ( (thisTrack != -1) && (trackList != null) ) {
			// The index is 0-based, so the text gets index + 1; for example, index 0 in a 12-item
			// list passes 1 and 12 to x_of_y.
			final String trackNumText = getString(R.string.x_of_y, thisTrack+1, trackList.size());
			if (trackText != null) {
				trackText.setText(trackNumText);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = ((TextView)findViewById(R.id.date_text));
		if ( (dateString != null) && (dateString.length() > 0) ) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText( (description != null) ? description : getString(R.string.no_description) );
		}

		final String artist = "";

		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View     artistLine    = findViewById(R.id.artist_line);
		final TextView artistText    = (TextView)findViewById(R.id.artist_text);

		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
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

		refreshCacheStatus(localItem.uri);

		final CacheItem.CacheState state = getCacheStatus(localItem.uri);

		// The download bar stays visible only while this episode is downloading.
		if (state != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreSeekProgress(localItem.uri);

		// The duration is in seconds and the seek bar works in milliseconds; for example, 1800 s
		// sets a max of 1,800,000. A duration of 0 or less leaves both as they are.
		if (localItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(localItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(localItem.duration * 1000);
			}
		}

		updateGoToCurrentItem();
		updateMenuItems();

		// Runs last, so the buttons and status match the service state after the cache-based
		// status set above.
		syncPlaybackState();

		getActivityTitleForAnalytics();
		final String newPage = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
	}

	/**
	 * True only when the service is bound, holds the same playlist and is on the shown track;
	 * whether it is actually playing is not checked.
	 */
	private boolean isPlayingCurrentTrack() {
		return ( (audioService != null) && (trackList != null) && ((trackList.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == thisTrack)) );
	}

	/**
	 * A newColor of -1 means the colour comes from R.attr.toolbar_theme. If that attribute gives
	 * theme id 0, the previous themeColor is kept. SRC_IN recolours the play and pause icons and
	 * keeps their shapes.
	 */
	private void applyThemeColor(final int newColor) {

		if (newColor == -1) {
			final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.resolveColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else {
			themeColor = newColor;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Looks the seek bar up again each time, since onStop nulls it. Nothing is set up while the
	 * audio service is unbound, so the seek listener exists only after a bind.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null) {
				boolean isThisPodcast = (trackList != null) && (trackList.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentItem = (isThisPodcast) && (audioService.currentTrackIndex == thisTrack);
				boolean isTrackActive = (audioService.isPrepared()) && (isCurrentItem);

				// On the active track, the bar's max and position come from the player in
				// milliseconds. A position of 0 or less shows "0:00", and the once-per-second
				// updater starts only while playing.
				if (isTrackActive) {
					seekBar.setMax(audioService.getDuration());

					String timeString = "0:00";
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.formatMillis(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);

					final int duration = audioService.getDuration();
					String durationString = (duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
					setTotalTime(durationString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					final AudioItem localItem;
					if (trackList != null) {
						localItem = trackList.getItem(thisTrack);
					}
					else {
						localItem = null;
					}

					// Any other track shows the progress saved in the cache, or 0 when there is
					// none.
					if ( (audioCacheService != null) && (localItem != null) ) {
						final int position = audioCacheService.getProgress(localItem.uri);

						String timeString = "0:00";
						if (position > 0) {
							seekBar.setProgress(position);
							timeString = TimeFormatter.formatMillis(position);
						}
						else {
							seekBar.setProgress(0);
						}
						setCurrentTime(timeString);
					}
					else {
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						// Only moves made by the user count. The service seeks only when it is on
						// this track, but the time text and cached progress change either way, so
						// the next play starts from the chosen point through getSeekPosition.
						if ( (fromUser) && (audioService != null) ) {
							final boolean isThisPodcast = ( (trackList != null) && (trackList.isSamePlaylist(audioService.getPlaylist())) );
							final boolean isCurrentItem = isThisPodcast && (audioService.currentTrackIndex == thisTrack);
							if (isCurrentItem) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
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

				// The pause button shows only when the service is playing the shown track.
				updateControlButtons((audioService.isPlaying()) && (isCurrentItem));
			}
		}
	}

	/**
	 * True when the service is bound and holds this playlist, whichever track it is on and whether
	 * or not it is playing.
	 */
	private boolean isPlayingThisPodcast() {
		boolean result = ( (audioService != null) && (trackList != null) && (trackList.isSamePlaylist(audioService.getPlaylist())) );
		return result;
	}

	/**
	 * Null or empty never matches, so the "" returned by getCurrentFile when no track is shown
	 * cannot match an empty broadcast extra.
	 */
	private boolean isCurrentFile(final String file) {
		if ( (file != null) && (file.length() > 0) ) {
			String currentFile = getCurrentFile();
			if (file.equals(currentFile)) {
				return true;
			}
		}
		return false;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns "" when there is no playlist or no item at thisTrack, and callers compare URIs
	 * against it.
	 */
	private String getCurrentFile() {
		if (trackList != null) {
			final AudioItem localItem = trackList.getItem(thisTrack);
			if (localItem != null) {
				return localItem.uri;
			}
		}
		return "";
	}

	private CacheItem.CacheState getCacheStatus(String file) {
		// NONE while the cache service is unbound.
		return (audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE);
	}

	/**
	 * Uses the fallback only when the state is NONE; for example, a track playing before the cache
	 * knows it reports PLAYING rather than NONE.
	 */
	private CacheItem.CacheState getCacheStatusOr(final String file, final CacheItem.CacheState fallback) {
		final CacheItem.CacheState state;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(file);
		}
		else {
			state = CacheItem.CacheState.NONE;
		}

		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		return fallback;
	}

	/**
	 * Compares against the playlist's own current index, not the service's index.
	 */
	private boolean isCurrentTrack() {
		return ( (trackList != null) && (trackList.getCurrentIndex() == thisTrack));
	}

	/**
	 * The seek bar position in milliseconds, or 0 without a seek bar; playTrack uses it as the
	 * start point.
	 */
	private int getSeekPosition() {
		final SeekBar seekBar = getSeekBar();
		int position = 0;
		if (seekBar != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * The cache is set to PAUSED before the PAUSE intent goes out, and both happen only when the
	 * service is on the shown track.
	 */
	private void pausePlayback() {
		if ( (audioService != null) && (trackList != null) ) {
			final boolean isThisPodcast = ( (trackList.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == thisTrack) );
			if (isThisPodcast) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	/**
	 * Hands this playlist to the bound service and marks it active, then chooses a route. Local
	 * files play directly. For a downloadable item that is not a live stream, a cached copy plays,
	 * STREAM mode streams it, and any other mode downloads it when canDownload allows. Every play
	 * route stores the start position in the cache first.
	 */
	private void playTrack(final PlayMode playMode) {
		if ( (trackList != null) && (trackList.isValidIndex(thisTrack)) ) {
			if (audioService != null) {
				audioService.setPlaylist(trackList);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			final AudioItem item = trackList.getItem(thisTrack);
			if (item != null) {
				if ( item.isLocalFile() ) {
					final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", thisTrack);
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

					int position = getSeekPosition();
					i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}

					setStatusFromCache(CacheItem.CacheState.PLAYING);
					startAudioService(i);
				}
				else if ( (!item.isLiveStream()) && (item.isDownloadable()) ) {
					if (audioCacheService != null) {
						if (audioCacheService.isAvailable(item.uri)) {
							final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", thisTrack);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);

							// The label says STREAMING only when the service is already on this
							// file and streaming; otherwise it says PLAYING.
							CacheItem.CacheState state = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && ((audioService.isStreaming()) ) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							setStatusFromCache(state);
							startAudioService(i);
						}
						else if (playMode == PlayMode.STREAM) {
							final Intent i = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", thisTrack);
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							i.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);

							// The reverse test: PLAYING when the service is already playing this
							// file locally, STREAMING otherwise.
							CacheItem.CacheState state = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && ((audioService.isLocalPlayback())) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							setStatusFromCache(state);
							startAudioService(i);
						}
						else if (canDownload(item.uri)) {
							final String remotePath = item.uri;

							// Without a URI, or without external storage, nothing is downloaded,
							// and a toast explains the storage case.
							if ( (remotePath == null) || (remotePath.length() == 0) ) {
								return;
							}

							if (!StorageUtils.isExternalStorageAvailable()) {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								return;
							}

							int seekTo = getSeekPosition();

							audioCacheService.setProgress(remotePath, seekTo);

							// The second argument is true here, while the download-only menu
							// action passes false; a failed start shows a toast.
							if (!audioCacheService.download(remotePath, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started so that the play intent gets handled. It is also bound if it is not
	 * bound yet, so the connection callback can set up the seek bar; when already bound, the seek
	 * bar is refreshed directly.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the container's click at the opposite
	 * action: pause while playing, play otherwise.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener( (playing ? pauseClickListener : playClickListener) );
		}

		if (playButton != null) {
			playButton.setVisibility( (playing ? View.GONE : View.VISIBLE) );
		}
		if (pauseButton != null) {
			pauseButton.setVisibility( (playing ? View.VISIBLE : View.GONE) );
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows the state's own label.
	 */
	private void setStatusFromCache(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ( (state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY) ) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void refreshCacheStatus(final String file) {
		if (audioCacheService != null) {
			setStatusFromCache(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Only a saved position above 0 moves the bar; 0 or less leaves the bar and the time text as
	 * they are.
	 */
	private void restoreSeekProgress(final String file) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Offers go-to-current while the service plays this playlist and the playlist's current index
	 * is not the shown track. The menu is invalidated only when visibility changes.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentTrackItem != null) {
			boolean oldVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = ((audioService != null) && (thisTrack != -1)
					&& (isPlayingThisPodcast()) && (!isCurrentTrack()));

			if (oldVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the buttons and status from the service's own state, for use after showTrack changes
	 * episodes. Preparing and any unlisted state return early, so no cache label overwrites the
	 * "buffering" text.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}

		updateControlButtons(audioService.isPlaying());

		final AudioService.PlaybackState state = audioService.getState();
		final CacheItem.CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startStatusBlink();
			cacheState = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopStatusBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startStatusBlink();
			cacheState = getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
		}
		else {
			if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (trackList != null) {
					final AudioItem item = trackList.getItem(thisTrack);
					if ( (item != null) && (item.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))) ) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		}

		setStatusFromCache(cacheState);
	}

	/**
	 * Refreshes the time once a second while the service plays the shown track, and reschedules
	 * itself only while playing. It stops once playback pauses or stops, or once onStop nulls
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ( (seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())) ) {
				final boolean isThisPodcast = ((trackList != null) && (trackList.isSamePlaylist(audioService.getPlaylist())));
				final boolean isCurrentItem = ((isThisPodcast) && (audioService.currentTrackIndex == thisTrack));

				if (isCurrentItem) {
					String timeString = "0:00";
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.formatMillis(position);
					}
					else {
						seekBar.setProgress(0);
					}

					setCurrentTime(timeString);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Needs currentTimeText to be cached already; it makes the time visible before the blinking
	 * starts.
	 */
	private void startStatusBlink() {
		if ( (statusBlinker != null) && (currentTimeText != null) ) {
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	/**
	 * Each tick shows or hides the current-time text and flips statusBlinkVisible, so the text
	 * alternates on every run.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}
