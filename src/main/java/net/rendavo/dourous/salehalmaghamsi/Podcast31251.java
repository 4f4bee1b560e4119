/*
 * Shows one podcast playlist in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate builds a fixed playlist from resource
 * arrays or asks the playlist manager service to load or expand one, and the result comes back as
 * a local broadcast. onStart binds both services and registers four broadcast receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters them in turn. CacheSyncTask
 * reconciles cache records with files on disk and with the current playback state, then redraws
 * the list. Taps, the context menu, the transport buttons and the options menu turn into service
 * intents, downloads, sharing or ringtone setting.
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
import java.util.Date;

/**
 * The playlist adapter calls back into this activity for row taps (onItemClick), for context menu
 * contents (buildContextMenu) and as cache listener. The playlist, audioService and cacheService
 * fields are shared by every receiver, connection and handler below, and any of them may be null
 * at a given moment, so each user checks them first.
 */
public class Podcast31251 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.CacheListener {
	/**
	 * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
	 * runs while the activity is started, and every branch runs on the main thread.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change can touch any row's download or playback badge, so the whole adapter
			// is redrawn instead of one row.
			if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted URI belongs to this playlist (indexOf is
				// not -1), so deletions made for other playlists stay silent.
				String fromUri = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOf(fromUri) != -1) {
							Toast.makeText(Podcast31251.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.FILENAME");
				if (filename != null) {
					// These names must match the ones passed to selectCache and requestMerge
					// in cacheConnection and onStart. When either file finishes loading, the
					// records are reconciled again.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast31251_cache.dat")) {
						// Loading either cache file can bring in new records, so the sync runs
						// again to match them against the files on disk and the player state
						// before the rows are redrawn.
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR".equals(action)) {
				// A null or empty error message shows nothing.
				String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast31251.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Background pass that compares every playlist item's cache record with the disk and with the
	 * audio service, fixing the records through cacheService. It returns a Boolean telling whether
	 * any record changed, and onPostExecute redraws the list only in that case. startCacheSync
	 * creates a new task each time, and onStop cancels the stored one.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] arg0) {
			// The field is copied into a local once, so the main thread setting cacheService to
			// null in onStop does not change the reference in the middle of the loop.
			final AudioCacheService cacheService = Podcast31251.this.cacheService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// Read once per pass. When storage is not mounted, exists stays false below, so
				// every retained record is un-retained and every downloaded one is reset to NONE.
				boolean isExternalStorageMounted = StorageUtils.isExternalStorageAvailable();
				final boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				// With a bound audio service the loop also stamps playback states and queues
				// auto-downloads. Without one, only the file reconciliation below runs.
				if (audioService != null) {
					// When the service plays some other playlist, currentItem stays
					// AudioItem.empty(), so itemIsCurrentItem is false for every row and no
					// PLAYING or PAUSED mark is added.
					final boolean trackIsCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (trackIsCurrentTrack) {
						currentItem = audioService.getCurrentItem();
					}
					final int count = playlist.size();
					// isCancelled is checked on each item, so cancel(true) from onStop ends a long
					// pass early. The Boolean still says whether the items already handled
					// changed.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							final boolean itemIsCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								// A retained record whose file is gone, whose file name is null or
								// empty, or whose storage is unmounted loses its retained flag.
								if (cacheItem.retained) {
									boolean exists = false;
									if (isExternalStorageMounted) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File destFile = new File(cacheService.getFilePath(cacheItem.fileName));
											exists = destFile.exists();
										}
									}
									if (!exists) {
										cacheService.setRetained(fromUri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED record that is not yet retained becomes
									// retained when its file exists, and is reset to NONE when it
									// does not. Either way the row is redrawn.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (isExternalStorageMounted) {
											if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File destFile = new File(cacheService.getFilePath(cacheItem.fileName));
												exists = destFile.exists();
											}
										}
										if (exists) {
											cacheService.setRetained(fromUri, true);
										} else {
											cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED remote item starts downloading.
								// Live streams and non-remote items are left queued.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Queue up for downloading
									if (item.isRemote()) {
										final boolean live = item.type.isLive();
										if (!live) {
											cacheService.download(item.uri, false);
										}
									}
								} else {
									// A PLAYING or STREAMING mark left on an item that is not the
									// service's current item of this playlist is turned into
									// STOPPED, so only one row shows as playing.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!trackIsCurrentTrack || !itemIsCurrentItem) {
											cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current item gets the live state: STREAMING or PLAYING while the
							// service plays, depending on isStreaming, and PAUSED while paused. In
							// any other service state the record is left as it is.
							if (trackIsCurrentTrack) {
								if (itemIsCurrentItem) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (audioService.isPaused()) {
										cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Same disk reconciliation as the branch above, but with no player state to
					// copy and no auto-download.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.retained) {
									boolean exists = false;
									if (isExternalStorageMounted) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File destFile = new File(cacheService.getFilePath(cacheItem.fileName));
											exists = destFile.exists();
										}
									}
									if (!exists) {
										cacheService.setRetained(fromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (isExternalStorageMounted) {
											if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File destFile = new File(cacheService.getFilePath(cacheItem.fileName));
												exists = destFile.exists();
											}
										}
										if (exists) {
											cacheService.setRetained(fromUri, true);
										} else {
											cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = Podcast31251.this.cacheService;
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. A cancelled task or an unchanged set of records leaves the
			// list alone.
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed != null && changed.booleanValue()) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		public CacheSyncTask() {
			super();
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist is this one, so another playlist's
	 * progress never moves this seek bar or status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing. TimeFormatter turns
					// the millisecond value into the shown time.
					int position = intent.getIntExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR".equals(action)) {
				// showStatus also stores the text in statusText, so onSaveInstanceState keeps it
				// across recreation.
				String message = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatus(message);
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
	 * Receives the replies to loadPlaylist, expandPlaylist and savePlaylist. The playlist itself
	 * is not in the intent: the manager leaves it in a static slot that getLoadedPlaylist returns.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one. It is true when the service has no playlist or holds this one.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentShuffleMode();

				// A null result leaves the current playlist, the adapter and the service as they
				// were.
				Playlist found = Podcast31251_PlaylistManager.getLoadedPlaylist();
				if (found != null) {
					playlist = found;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A playlist that came from a load is saved again at once. The expand branch
					// below skips this step because its request carries SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(Podcast31251.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is built from scratch, and that
				// also starts the refresh animation.
				expandPlaylist();
			} else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentShuffleMode();

				Playlist found = Podcast31251_PlaylistManager.getLoadedPlaylist();
				if (found != null) {
					playlist = found;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshAdapter();
					if (autoPlay) {
						audioService.setPlaylist(Podcast31251.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The animation stops even when no playlist was found.
				stopRefreshAnimation();
			} else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not in
					// PlaylistStatus. Of the statuses, only ERROR_EXPANDING stops the refresh
					// animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides must use
	 * the same constants.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids: ringtone 1, notification 2, alarm 3, share 4. The first three are
	 * also the type codes for setRingtoneWithPermission and the request codes that
	 * onRequestPermissionsResult switches on. The other actions use the literal groups 6 and 11 to
	 * 19.
	 */
	static final int MENU_GROUP__FIRST = 1;
	static final int MENU_GROUP_RINGTONE = MENU_GROUP__FIRST;
	static final int MENU_GROUP_NOTIFICATION = MENU_GROUP_RINGTONE + 1;
	static final int MENU_GROUP_ALARM = MENU_GROUP_NOTIFICATION + 1;
	static final int MENU_GROUP_SHARE = MENU_GROUP_ALARM + 1;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE__CHANGE_SETTINGS = 50;
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	private static boolean downloadsEnabled;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by audioConnection once bound, and set to null in onDestroy. It stays null until the
	 * first bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and set to null in onStop after unbinding.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	int themeColor = -1;
	/**
	 * Both values are -1 when no ringtone request is pending. They carry the sound type and track
	 * index across the permission dialog and the write-settings screen, and every exit path resets
	 * them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playerType = PlayMode.STREAM;
	private Playlist playlist;
	private PlaylistHolder cacheListener;
	private CacheSyncTask cacheTask;
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int trackPosition = -536870913;
	private String statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private MenuItem refreshItem;
	/**
	 * True when the refresh animation was asked for before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist can be
	 * expanded.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the audio service connects or the adapter is refreshed. It is
	 * cleared after one attempt.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private boolean audioServiceBound = false;
	/**
	 * Together with audioServiceBound, keeps onStart and playTrack from binding a second time
	 * while a bind is still in progress.
	 */
	private boolean audioServiceBinding = false;
	private boolean cacheConnected;
	/**
	 * Same guard for the cache service bind in onStart.
	 */
	private boolean cacheBinding;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is tried once, then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from another thread is visible to the UI thread that reads it
	 * in isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * On connect: if the service has no playlist or an empty one, this playlist is handed over. If
	 * it holds the same playlist, its instance is adopted so indices and state match. A different
	 * playlist is left playing untouched. The cache sync and any pending auto-play follow.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				startCacheSync();
				if (autoPlayTrack >= 0) {
					// A specific track from the launch intent wins over the generic auto-play of
					// track 0, and both flags are cleared so the play happens only once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};
	/**
	 * On connect, selects the shared cache file and asks for the per-playlist file to be merged
	 * in. The LOADED broadcasts for those same names run the sync again, so the name strings must
	 * stay in step with AudioCacheServiceReceiver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheConnected = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestMerge("Podcast31251_cache.dat");
			// The service is activated only when it is already playing this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter is detached from the cache so rows stop asking a service that is gone.
			cacheConnected = false;
			cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((PlaylistHolder) null);
			}
		}
	};
	/**
	 * Each run applies titleVisible to the current-time view, then flips the flag, so successive
	 * runs alternate showing and hiding it. The first run hides it because the flag starts false.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}

	});

	/**
	 * Copies the service's position into the seek bar and time text, then posts itself again after
	 * 1000 ms for as long as the service is playing. It stops once playback stops or pauses, or
	 * when there is no seek bar or service. A position of -1 shows as 0:00.
	 */
	private class Refresher implements Runnable {
		public Refresher() {
			super();
		}

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	}

	private Runnable progressUpdater = new Refresher();

	/**
	 * PendingIntents whose intents differ only in extras are treated as the same when the request
	 * code matches. Callers therefore pass a fresh code from IdGenerator.nextId() so each track
	 * gets its own intent.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, and the manager's action prefix. It also nests a PendingIntent
	 * for a playlist-manager LOAD of the saved playlist file, with its own request code from
	 * IdGenerator.nextId() so it does not merge with an earlier one.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31251_PlaylistManager.getActionPrefix());
		if (title != null) {
			// A null or empty title adds no TITLE extra.
			if (!title.isEmpty()) {
				intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TITLE", title);
			}
		}
		Intent loadIntent = Podcast31251_PlaylistManager.createLoadIntent(context, "Podcast31251_playlist.json");
		intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Formats "Title (Artist, Album, Date)" followed by a space and the URI, leaving out the empty
	 * parts, and wraps the result in the listening_to string. For example, title "Ep 1" with only
	 * a date gives "Ep 1 (<formatted date>) <uri>". With no title, only the URI is used. With
	 * neither, an empty string goes into listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String msg = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String trackTitle = item.title;
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.date;
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				String trackInfo = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += " (";
					if (hasArtist) {
						trackInfo += trackArtist;
						if (hasAlbum) {
							trackInfo += ", " + trackAlbum;
						}
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							// The date string is parsed by DateParser and shown with an
							// abbreviated month and a date, in the device's locale.
							trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						trackInfo += trackAlbum;
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(trackYear);
						trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					trackInfo += ")";
				}

				if (trackInfo.length() > 0) {
					msg = trackInfo + " " + item.uri;
				} else {
					msg = item.uri;
				}
			} else {
				if (item.uri != null) {
					if (item.uri.length() > 0) {
						msg = item.uri;
					}
				}
			}
		}

		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * The pending type and index are stored first because the dialog listeners and
	 * onRequestPermissionsResult read them later. Without storage permission, it either explains
	 * and then asks, or asks at once, and returns. With the permission, it maps type 1, 2 or 3 to
	 * the RingtoneManager type, sets the sound, and clears the pending state.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = index;
		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// The pending type doubles as the request code, so
							// onRequestPermissionsResult knows which kind of sound was asked for.
							ActivityCompat.requestPermissions(Podcast31251.this, permissions, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, and any other button, clear the pending request so a later
							// grant does not act on it.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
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
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(Podcast31251.this, permissions, type);
				return;
			}
		}
		int ringtoneType;
		// Any type other than 1, 2 or 3 is ignored, and the pending state is still cleared.
		switch (type) {
		case 1:
			ringtoneType = RingtoneManager.TYPE_RINGTONE;
			setRingtone(index, ringtoneType);
			break;
		case 2:
			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			setRingtone(index, ringtoneType);
			break;
		case 3:
			ringtoneType = RingtoneManager.TYPE_ALARM;
			setRingtone(index, ringtoneType);
			break;
		default:
			break;
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON with the given age limit in
	 * milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.LOAD", null, this, Podcast31251_PlaylistManager.class);
		loadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31251_playlist.json");
		loadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The same listener is used for OK and Cancel. It tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the handler, which was created on
	 * the main thread with the activity, so callbacks from background tasks can call this. The
	 * posted work removes the progress dialog, fills the trackInfo fields and shows the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata listenerStats) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo;
					// An empty result is detected by comparing the reference with
					// TrackMetadata.empty().
					if (listenerStats != null && (listenerStats != TrackMetadata.empty())) {
						String lineSep = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title becomes the item
						// title, a blank line, then the song title.
						if (listenerStats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + listenerStats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds one line each for online or offline status, current and unique
						// listeners, peak listeners, max listeners and bitrate, joined with the
						// platform line separator.
						shoutcastInfo = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSep + getString(R.string.metadata_bitrate, listenerStats.bitrate);

					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Empty artist, album and year make onPrepareDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in the shared preferences. A non-empty message is shown through one reused Toast, so quick
	 * repeated taps replace the text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences settings = getSharedPreferences("net.rendavo.dourous.salehalmaghamsi.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				if (message != null) {
					if (message.length() > 0) {
						if (toast == null) {
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
						}
						if (toast != null) {
							toast.setText(message);
							toast.show();
						}
					}
				}
			}
		}
	}

	// Lets the track info callbacks hand their result back to the activity.
	static void deliverTrackInfo(Podcast31251 activity, AudioItem item, TrackMetadata listenerStats) {
		activity.showTrackInfo(item, listenerStats);
	}

	/**
	 * The fetch behind the progress dialog is over. Clearing the task and item stops
	 * onSaveInstanceState from saving it, which would start it again after recreation.
	 */
	void dismissProgressDialog() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The trackInfo* fields were just filled, so the dialog shows them from the top.
	 * onPrepareDialog puts them into its views.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * A file has no stream server to ask, so no listener stats are shown for it.
	 */
	void reloadIcecastInfo() {
		trackInfoShoutcast = "";
	}

	/**
	 * Null gives false, and so does the value last recorded in lastBadHtml. onPrepareDialog uses
	 * this to skip a fetch and show empty stats.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package.
	 * onActivityResult picks the request back up under REQUEST_CODE__CHANGE_SETTINGS. Cancel or
	 * dismissal clears it.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:net.rendavo.dourous.salehalmaghamsi");
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_CODE__CHANGE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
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
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * The view is looked up lazily because playTrack and onStop set trackTitleView to null. The
	 * text is kept in statusText for onSaveInstanceState.
	 */
	private void showStatus(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track where it matches.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this same instance, only the state copy below is
				// needed.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing a different playlist is left alone, and the new
						// playlist is not handed to it.
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched for in the new playlist, first as an
					// item and then by URI. For example, if a refresh moved the playing episode
					// from index 3 to 5, the item search finds 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// If no match is found (-1), the new playlist's own current index is left
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so buildContextMenu sees the right state
				// on the new instance.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The playlist index moves even when nothing plays. Playback needs both an adapter item at
	 * that index and a bound service. The saved progress for the item's URI is sent as SEEK_TO
	 * when it is 0 or more, so playback resumes where it stopped.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", index);
				if (cacheService != null) {
					int seek = cacheService.getProgress(item.uri);
					if (seek >= 0) {
						serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.SEEK_TO", seek);
					}
				}
				startService(serviceIntent);
				// Set to null so the next showStatus looks the view up again.
				trackTitleView = null;
				// If the service is not bound yet, it is bound with the same intent, and
				// onServiceConnected then runs the sync and auto-play.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Refuses with a toast when storage is not mounted, there is no playlist, the index is
	 * invalid, or the item is a live stream. Otherwise it hands the item, the playlist folder and
	 * the type to SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else {
						// isGsmPhone is false only when a TelephonyManager reports
						// PHONE_TYPE_NONE, so only a call ringtone is refused on such devices.
						// Notification and alarm sounds still go through.
						if (!isGsmPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						} else {

							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException otherwise.
	 * setRingtone is only called with those three in this class.
	 */
	private String ringtoneTypeName(int type) {
		int resourceId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		String typeName = getString(resourceId);
		return typeName;
	}

	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist from an expander given only the name, modes and item class, with no
	 * addTracks call as in onCreate, and parks it in the manager's static slot. It then sends
	 * EXPAND with the resource array ids and the save flag. PLAYLIST_EXPANDED or ERROR ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31251_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast31251/podcast_playlist_27";
		expander.expansionSource = Playlist.ExpansionSource.MANUAL;
		Playlist.ShuffleMode shuffle = currentShuffleMode();
		expander.shuffleMode = shuffle;
		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
		expander.repeatMode = repeat;
		expander.itemClassName = "net.rendavo.dourous.salehalmaghamsi.Podcast31251_Episode";
		Podcast31251_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31251_track_files);
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31251_track_titles);
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31251_track_descriptions);
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31251_track_types);
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31251_playlist.json");
		expandIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, with this activity as click, context-menu and cache
	 * listener. Later calls only swap in the playlist and the cache service. After restoring the
	 * scroll position, it handles a pending auto-play when both the playlist and the service
	 * exist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31251));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play happens only when the service is active, or paused on some other
				// playlist. A paused session of this playlist is never
				// interrupted.
				final boolean autoPlay = audioService.isActive() || (audioService.isPaused() && (!serviceRunning));

				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the auto-play was refused, so a launch request is tried only
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean autoPlay = audioService.isActive() || (audioService.isPaused() && (!serviceRunning));

				if (autoPlay) {
					playTrack(0);
				}
			} else {
				// With nothing pending, this skips the reset of autoPlayPending below, which is
				// already false.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The local is set to SEQUENTIAL before the null check, so the fallbacks inside the check are
	 * not reached and the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row. NO_POSITION, for example on an empty or unlaid list, is
	 * stored as 0. The player state name and current track index are saved alongside when there is
	 * a playlist.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		boolean currentPlaylistPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return currentPlaylistPlaying;
	}

	/**
	 * Below API 23 the permission is granted at install time, so this returns true. From 23 on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/**
	 * Each call starts a new task and stores it in cacheTask, which onStop cancels.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE gives false.
	 */
	private boolean isGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isGSM = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isGSM;
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return isMounted;
	}

	/**
	 * With the menu item present, its action view is replaced by a progress view. Otherwise
	 * progressPending asks onCreateOptionsMenu to start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.progress_action_view);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
		}
		progressPending = false;
	}

	/**
	 * The current playlist goes into the manager's static slot before SAVE is sent, so the manager
	 * writes this instance.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.action.SAVE", null, this, Podcast31251_PlaylistManager.class);
		saveIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME", "Podcast31251_playlist.json");
		Podcast31251_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen gets
	 * only the index, and the playlist reaches it through the manager's static slot. The launch
	 * goes through AdLoader.showInterstitial, which wraps the intent.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		} else {
			Intent intent = new Intent(Podcast31251.this, Podcast31251_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			Podcast31251_PlaylistManager.setLoadedPlaylist(playlist);
			AdLoader.showInterstitial(Podcast31251.this, new AdIntentWrapper(Podcast31251.this, intent));
			return;
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected dispatches. A remote item not yet available from the cache gets
	 * download and stream choices. Every other item gets play, pause, stop, rewind and delete
	 * choices based on playlist.state.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				ContextMenu contextMenu = menu;
				final AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					contextMenu.setHeaderTitle(selectedItem.title);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (cacheService != null) {
					if ((selectedItem != null) && selectedItem.isRemote() && (!selectedItem.isLocalFile()) && !cacheService.isAvailable(selectedItem.uri)) {
						if (downloadsEnabled) {
							CacheItem.CacheState state = cacheService.getStatus(selectedItem.uri);
							// Downloading is offered unless the item is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// item streams.
							final boolean downloadable = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
							if (downloadable) {
								if (cacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
									contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
								}
								contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
							}
						}
						CacheItem.CacheState state = cacheService.getStatus(selectedItem.uri);
						boolean downloading = (state == CacheItem.CacheState.DOWNLOADING);
						if (downloading) {
							contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}

						state = cacheService.getStatus(selectedItem.uri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						final boolean streamable = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
						if (streamable) {
							contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
						}

						// The row is the current track only when the service holds this playlist
						// and the row's index is the playlist's current one.
						boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isCurrentTrack && audioService.isPlaying()) {
							contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
							contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (cacheService.getProgress(selectedItem.uri) > 0) {
							contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
						// This branch reads playlist.state, which syncServicePlaylist copies from
						// the service.
						AudioService.PlaybackState state = playlist.state;
						if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
							contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack) {
							if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
								contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
							}
							if (state != AudioService.PlaybackState.Stopped) {
								contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) {
								contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (cacheService.getProgress(selectedItem.uri) > 0) {
							contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}

						// Delete appears only when the cache reports the item as available.
						if (selectedItem != null && cacheService.isAvailable(selectedItem.uri)) {
							contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}

				if (shareEnabled) {
					contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31251_activity_title);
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

	/**
	 * Only the write-settings request is handled here. If the permission is now granted and a
	 * request is pending, the ringtone flow resumes at the storage permission step. A refusal
	 * clears the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE__CHANGE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands this playlist to the service and starts it at the current
	 * index, or at 0 without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// If the service plays this playlist, the service moves to the previous track.
				// Otherwise only the local playlist index moves, and the list is redrawn to show
				// it.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.ExpansionSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
					return;
				}
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
				// null mode counts as OFF.
				Playlist.RepeatMode newRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position set in buildContextMenu, and the group picks the action.
	 * An id of -1 and unknown groups go to the superclass, and handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE: {
			if (ringtoneEnabled) {
				// If the app may already write system settings, it goes on to the storage
				// permission. Otherwise the settings screen comes first, and onActivityResult
				// continues from there.
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_RINGTONE, menuItemId);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, menuItemId);
				}
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, menuItemId);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, menuItemId);
				}
			}
			break;
		}
		case MENU_GROUP_ALARM: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_ALARM, menuItemId);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM, menuItemId);
				}
			}
			break;
		}
		case MENU_GROUP_SHARE: {
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null) {
						String msg = buildTrackLabel(selectedItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						int errorId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
				} else {
					int errorId = R.string.error_no_playlist;
					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			break;
		}
		// Stores the item and shows the progress dialog. onPrepareDialog for that dialog starts
		// the actual fetch.
		case 6: {
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(menuItemId);
				if (item2 != null) {
					trackInfoItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case 11: {
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(menuItemId);
				if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
					// Live streams and non-remote items are skipped. With a bound cache service
					// the download starts directly. Otherwise a DOWNLOAD intent with the same URI
					// and auto-play PendingIntent starts the cache service.
					int requestCode = IdGenerator.nextId();
					PendingIntent intent = createPlayPendingIntent(this, playlist, menuItemId, item2.title, requestCode);
					if (intent != null) {
						if (cacheService != null) {
							cacheService.startDownload(item2.uri, false, true, intent);
						} else {
							Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						int errorId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(menuItemId);
				if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
					// Without a bound cache service, the download is requested by intent with
					// AUTOPLAY false.
					if (cacheService == null) {
						Intent downloadIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(item2.uri, false);
					}
				}
			}
			break;
		}
		case 13: {
			if (playlist != null && cacheService != null) {
				final AudioItem item2 = playlist.getItem(menuItemId);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
			break;
		}
		// Stream and Play both call playTrack. Whether the service streams or reads the cached
		// file is left to the service.
		case 14:
		case 15: {
			playTrack(menuItemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		case 16: {
			// Pause and stop act only when the row is the current track of this playlist in the
			// service.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		}
		// For the playing track, rewinding seeks the service to 0 and clears its saved progress.
		// For any other track, only the saved progress is reset, so the next play starts from the
		// beginning.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(menuItemId), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(menuItemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// The DELETED broadcast that follows shows the deletion toast.
		case 19: {
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(menuItemId);
				if (item2 != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCache(item2.uri);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast31251_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ResourceLookup.getDefaultId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
			// A saved track-info item means a fetch was under way, so it counts as restoring. The
			// playlist is then loaded with a max age of 0.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				showStatus(statusText);
			}
			progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A playlist the manager is still loading is left for the PLAYLIST_LOADED broadcast.
		// Otherwise an expandable list is loaded asynchronously, and a fixed list is built here
		// from the resource arrays.
		if (!Podcast31251_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31251_track_types, R.array.Podcast31251_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 86400000 ms, that is 24 hours, unless the track info dialog is
				// being shown or restored, in which case it is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast31251/podcast_playlist_27";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast31251_track_files, R.array.Podcast31251_track_titles, R.array.Podcast31251_track_descriptions, R.array.Podcast31251_track_types);
				loaded.expansionSource = Playlist.ExpansionSource.MANUAL;
				loaded.shuffleMode = currentShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "net.rendavo.dourous.salehalmaghamsi.Podcast31251_Episode";
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start, both flags are set from the resource arrays. After recreation,
				// the bundle's values from above are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31251_track_types, R.array.Podcast31251_track_files);
			}
			// When the manager is still expanding, the spinner is shown again for the running
			// expansion.
			if (Podcast31251_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The track-info dialog clears showingTrackInfo when OK is pressed or it is cancelled. The
	 * progress dialog's cancel stops the running fetch and removes the dialog, so the next
	 * showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final LayoutInflater inflater = LayoutInflater.from(this);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar only when shareMenuEnabled is set, and removed
	 * otherwise. The refresh item is kept, and stored in refreshItem, only when refreshNeeded is
	 * set, and a pending animation is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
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
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info fetch. The service reference is dropped here because unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Branches that leave handled false fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null && audioService != null) {
				boolean serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Opens the episode screen only when the service plays this playlist and it has a
				// current index. Every other case shows the no-current-track toast.
				if (serviceRunning && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast31251_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
					Podcast31251_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before expanding so restoreScrollPosition can return
			// there after the list reloads.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.share: {
			String msg = "";
			// A prepared service gives its now-playing text, unless that is the no_track
			// placeholder, plus the current item's URI. Failing that, the current playlist item's
			// label is used. An empty result falls back to listening_to with the ResourceLookup
			// name.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (msg.length() > 0) {
						msg = msg + " ";
					}
					msg = msg + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildTrackLabel(playlist.getCurrentItem());
			}
			String shareText = msg.length() == 0 ? getString(R.string.listening_to, ResourceLookup.getName(this, themeColor)) : msg;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// configChanging goes back to false here. onRetainCustomNonConfigurationInstance sets it
		// to true during a configuration change.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section's heading, divider and text are shown when the field
		// is non-empty and hidden otherwise. For the progress dialog, the fetch is started here
		// according to the item kind.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView v;
				View artistHeading;
				View artistLine;
				TextView artistText;
				View albumHeading;
				View albumLine;
				TextView albumText;
				TextView yearText;
				View yearHeading;
				View yearLine;
				View shoutcastHeading;
				View shoutcastLine;
				TextView shoutcastText;
				TextView descriptionText;
				View descriptionLine;
				View descriptionHeading;
				v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					// A missing or empty title shows the track_has_no_title string.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					v.setText(title);
				}
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);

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
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);

						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);

						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);

						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog lays out the new
							// text, which lets the saved offset apply.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			AudioItem newTrackInfoItem = trackInfoItem;
			if (newTrackInfoItem != null) {
				if (newTrackInfoItem.type.isLive()) {
					final AudioItem item = newTrackInfoItem;
					String html = item.uri;
					// A live item is fetched by its URI unless that URI matches lastBadHtml. In
					// that case the dialog opens at once with empty stats.
					if (isNewHtml(html)) {
						trackInfoItem = newTrackInfoItem;
						PlaylistSaveCallback callback = new PlaylistSaveCallback(this, item);
						Fetcher task = new Fetcher(callback);
						trackInfoTask = task;
						task.execute(new String[] { html });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					final AudioItem item = newTrackInfoItem;
					trackInfoItem = newTrackInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, newTrackInfoItem);

					if (newTrackInfoItem.isLocalFile()) {
						AssetFetchTask task = new AssetFetchTask(callback);
						trackInfoTask = task;
						try {
							String deviceFileName = newTrackInfoItem.uri;
							String fromFolder = playlist.folder;
							// The folder is prefixed when it is non-empty. For example, folder
							// "audio" and file "ep1.mp3" open the asset "audio/ep1.mp3".
							String assetFileName = deviceFileName;
							if (fromFolder != null) {
								if (!"".equals(fromFolder)) {
									assetFileName = fromFolder + "/" + deviceFileName;
								}
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { newTrackInfoItem.uri });
					}
				}
			} else {
				// With no item to look up, an error task is posted to the handler.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible under the same condition that lets goto_current_track open the episode screen.
		MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (serviceRunning && currentIndex != -1) {
					visible = true;
				}
			}
			goToCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type 1, 2 or 3 from setRingtoneWithPermission. On a grant,
		// the stored track index is used. The pending state is cleared on every result, including
		// a denial.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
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
		// Only an expandable playlist is refreshed. Manager status EXPANDED expands again, and
		// SAVED reloads the saved file with a 24-hour age limit.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast31251_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
	public void onSaveInstanceState(Bundle outState) {
		// The track-info item is stored only while a fetch is pending, so onCreate knows it was
		// restoring. The scroll offset is read from the live view only while the dialog is shown.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_TRACK_INFO_ITEM, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
		outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the default play mode from the podcast preferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started, and BIND_AUTO_CREATE creates it if
		// needed.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;

			Intent serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.rendavo.dourous.salehalmaghamsi.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// When the connection survived, the cache files are selected and merged again.
		if ((!cacheConnected) && (!cacheBinding)) {
			cacheBinding = true;

			Intent serviceIntent = new Intent("net.rendavo.dourous.salehalmaghamsi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheConnected && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestMerge("Podcast31251_cache.dat");
		}

		// Each receiver is registered only if its field is null. onStop unregisters it and sets
		// the field back to null, so repeated starts do not register twice.
		if (cacheReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.STATUS_CHANGE");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.DELETED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.LOADED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.CANCELLED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.AudioCache.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, statusIntentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("net.rendavo.dourous.salehalmaghamsi.Podcast31251.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast31251_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((PlaylistHolder) null);
		}
		// Called before cacheService is set to null, so the save request still gets the bound
		// instance.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		// A swatch of -1 is ignored, and the last accepted one is kept.
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Inflates the audio_main layout that provides the recycler, time, title and ad views
		// looked up above.
		setContentView(R.layout.audio_main);
	}
}
