package net.rendavo.dourous.salehalmaghamsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a class about managing loading and saving of, and expansion of files
 * placed into, a Playlist object.
 * A Playlist is loaded from a file, and its data parsed into the Playlist
 * object.
 */
public class Podcast31227_PlaylistManager extends IntentService
{
	// Common prefix of the actions used by this class
	private static final String INTENT_ACTION_PREFIX =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.";
	// Name of the shared preferences file holding the status
	private static final String PREFS_FILE =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager";

	// Intent actions
	private static final String ACTION_CANCEL =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_ERROR =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"net.rendavo.dourous.salehalmaghamsi.Podcast31227.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Playlist that was loaded or is currently being expanded
	private static Playlist currentPlaylist = null;

	// Intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"net.rendavo.dourous.salehalmaghamsi.PlaylistManager.extra.FILES_RES_ID";

	// Key for saving this object's status to sharedPrefs
	private static final String KEY_STATUS = "STATUS";

	// Either:
	//   A file being loaded into the playlist object; or
	//   A file being saved from playlist object
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Broadcast status of service to listeners.
	// Always uses Local Broadcast Manager.
	private LocalBroadcastManager broadcaster;
	// Flag set when a cancel request arrives
	private volatile boolean cancelled;

	// Code status of this object
	private volatile PlaylistStatus status;

	/**<p>
	 * Returns whether this class is either loading or expanding.
	 * </p>
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**<p>
	 * Returns whether this class is either saving or expanding.
	 * </p>
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**<p>
	 * Returns whether this class is expanding the playlist.
	 * </p>
	 * @param ctx Any Context to use
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**<p>
	 * Creates an intent that, when started as a service,
	 * loads a playlist into memory.
	 * </p>
	 * @param ctx
	 * 		A Context
	 * @param filename
	 * 		The filename of the playlist to load
	 * @return Intent
	 * 		Can be used to start the PlaylistManager as a service
	 */
	static Intent createLoadIntent(final Context ctx,
			final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null,
				ctx, Podcast31227_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 turns off the staleness check. Without this extra, a LOAD falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**<p>
	 * Returns the common action prefix used by all intents sent from
	 * this component.
	 * </p>
	 * @return String
	 */
	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}

	public Podcast31227_PlaylistManager()
	{
		super("Podcast31227_PlaylistManager");

		// Only the in-memory status starts as UNKNOWN. The persisted value is left until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				ctx.getSharedPreferences(PREFS_FILE,
						Context.MODE_PRIVATE);

		// The status is read from shared preferences, so callers without a service instance still
		// see the last saved value. It is UNKNOWN when nothing has been saved yet.
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**<p>
	 * Stores a status under the given key in the shared preferences.
	 * </p>
	 * @param key A key used to store the status
	 * @param status The status to store
	 */
	private void saveStatus(final String key,
			final PlaylistStatus status)
	{
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_FILE,
						Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after setStatus
				// returns already sees the new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param filename Name of the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		final Playlist savePlaylist = playlist;

		// A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
		if (savePlaylist == null || filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile =
				new Playlist.PlaylistLoader(savePlaylist);

		if (playlistFile == null) { return; }

		try {
			if (false) { throw new IOException(); }
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**<p>
	 * Loads the given file and, unless it is too old, creates a new
	 * instance of Playlist from it.
	 * </p>
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile == null) { return null; }

		PlaylistStatus errorStatus;

		try {
			// Now is taken before loading, so time spent loading does not add to the file's age.
			final long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this, filename);

			// After a cancel this returns null and leaves the status as the caller set it
			// (LOADING). After a loader error it returns null with the status ERROR_LOADING.
			if (!playlistFile.isCancelled() &&
						!playlistFile.hasFailed())
			{
				// Example: timestamp 1000, now 5000, max age 3000 gives age 4000, which is STALE.
				// A timestamp after now gives a negative age, which is also STALE.
				final long ageMillisecs = nowMillisecs - playlistFile.timestamp;

				// Prevent playlist aging if millisecs <= 0
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
						ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			else if (!playlistFile.isCancelled())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} catch (final FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND with no stack trace. Any other IOException
			// is ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		// The status is set before returning so that the NOT_LOADED broadcast carries it.
		setStatus(errorStatus);

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any downloading or parsing that is occurring
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
				playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String action;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// With the default of 86,400,000 ms, a file timestamped 25 hours ago is STALE.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Any cancellation, by flag, loader or expander, is reported as
					// CANCELLED_LOADING through the error broadcast instead of a loaded or
					// not-loaded result.
					if (!cancelled &&
							!(playlistFile != null &&
							playlistFile.isCancelled()) &&
							!(playlistExpander != null &&
							playlistExpander.isCancelled()))
					{
						final Intent response = new Intent();

						if (playlist != null)
						{
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds. Failed or
							// stale loads keep the previous one.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						else
						{
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
							response.putExtra(EXTRA_STATUS, status.name());
							response.putExtra(EXTRA_FILENAME, filename);
						}

						broadcaster.sendBroadcast(response);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Assume playlist already loaded and in memory
				final Playlist original = currentPlaylist;

				if (original != null)
				{
					// The id is kept so that the error broadcasts below can name the playlist.
					final String playlistId = original.id;

					// Playlist expansion will be done if the current Playlist
					// was set. This is null by default
					final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionArrayId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeArrayId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander =
									new Playlist.PlaylistExpander(
											original.id,
											original.title);

							if (playlistExpander != null)
							{
								final String[] fileArray =
										resources.getStringArray(fileArrayId);
								final String[] titleArray =
										resources.getStringArray(titleArrayId);
								final String[] descriptionArray =
										resources.getStringArray(descriptionArrayId);
								final String[] trackTypeArray =
										resources.getStringArray(trackTypeArrayId);
								// Copies the original's metadata so the expanded playlist keeps
								// its author, link, description and image.
								playlistExpander.author = original.author;
								playlistExpander.link = original.link;
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;
								playlist = playlistExpander
										.addTracks(fileArray,
												titleArray,
												descriptionArray,
												trackTypeArray)
										.build();
							}
						}
					}

					if (!(playlistExpander != null &&
							playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced by it.
							AudioService.onPlaylistExpanded(playlist);

							final Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(response);

							// The save runs after the EXPANDED broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(
									PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
									playlistId);
						}
					}
					else
					{
						setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or the
				// filename is empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(),
						filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing here, but see onStartCommand()
			}
		}
	}

	/**<p>
	 * Handles a cancel request as soon as it arrives, before
	 * the queued intents are worked off.
	 *</p>
	 * @param intent The incoming intent
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// IntentService works its queue on one worker thread, so a CANCEL queued behind a long
		// load would arrive too late. It is acted on here, on arrival: the flag and the cancel
		// calls reach the loader or expander that is already running.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only ever set to true, never cleared, so every later check in this instance sees the
			// cancellation.
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The intent must still go to super so IntentService queues it and can stop. CANCEL then
		// reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**<p>
	 * Informs others of the completion of Playlist saving.
	 * </p>
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**<p>
	 * Sets the Playlist Manager's status - whether
	 * it is expanding, loading, etc - and saves it
	 * to SharedPreferences.
	 * </p>
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds the broadcasts' EXTRA_STATUS, and the preferences copy feeds the static
		// queries. Both must change together.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
}
