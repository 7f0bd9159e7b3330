/*
 * Runs playlist loading, expanding and saving as queued background work, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches each action: LOAD reads a file through a PlaylistLoader with an optional age limit,
 * EXPAND builds a new playlist from four string-array resources through a PlaylistExpander, and
 * SAVE writes through a loader. The static currentPlaylist links the steps, so a LOAD must succeed
 * before EXPAND or SAVE has a playlist to work on. Each status change goes through setStatus,
 * which persists it to shared preferences so the static is* queries can read it with only a
 * context. CANCEL is intercepted in onStartCommand, where it sets a flag and marks the running
 * loader or expander cancelled.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366247_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by every action and broadcast name; getActionPrefix exposes it so callers can
	 * match them.
	 */
	private static final String PACKAGE_STEM = "com.mivorio.alkitab.Audio366247.PlaylistManager.";
	/**
	 * Name of the private preferences file; the only key used here is STATUS, written by setStatus
	 * and read by getStatus.
	 */
	private static final String PREF_NAME = "com.mivorio.alkitab.Audio366247.PlaylistManager";

	// Actions this IntentService can perform:
	public static final String ACTION_LOAD = PACKAGE_STEM + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_STEM + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_STEM + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_STEM + "action.CANCEL";

	// Our broadcast receivers can listen for these broadcasts:
	public static final String BROADCAST_FILE_NOT_LOADED = PACKAGE_STEM
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_LOADED = PACKAGE_STEM + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_STEM + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_STEM + "broadcast.PLAYLIST_SAVED";

	// Error broadcast:
	public static final String BROADCAST_ERROR = PACKAGE_STEM + "broadcast.ERROR";

	// What's our current status?
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever loader was created last, for a load or a save; volatile because
	 * onStartCommand and onDestroy read and cancel it on the main thread while onHandleIntent runs
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// What's the playlist we most recently loaded or expanded?
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches
	 * before they report success.
	 */
	private volatile boolean cancelled;

	// Used for local broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// ===========================================================================
	//
	// Constructors
	//
	// ===========================================================================

	public Audio366247_PlaylistManager()
	{
		// The name labels the worker thread that IntentService uses for onHandleIntent.
		super("Audio366247_PlaylistManager");
	}

	// ===========================================================================
	//
	// Factory helper methods
	//
	// ===========================================================================

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Audio366247_PlaylistManager.ACTION_LOAD, null, context,
				Audio366247_PlaylistManager.class);
		// These extra keys use a different prefix from PACKAGE_STEM and must match, character for
		// character, the keys read in onHandleIntent.
		final String eInputFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
		final String eMaxAge = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
		intent.putExtra(eInputFilename, filename);

		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would apply its one-day default.
		intent.putExtra(eMaxAge, (long) 0);

		return intent;
	}

	// ============================================================================
	//
	// Data loading methods
	//
	// ============================================================================

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Stays null on every failure path, so the caller treats null as not loaded and sends the
		// status field as the reason.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from the moment the
				// request began.
				final long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				// Skip out now if loading was cancelled or failed...
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					// On cancel or failure the status is left as the caller set it, LOADING.
					return playlist;
				}

				// Example: a timestamp 1,000 ms before now gives age 1,000, which passes a one-day
				// limit of 86,400,000; a timestamp later than now gives a negative age, which is
				// treated as stale.
				final long age = now - playlistLoader.timestamp;

				// A maxAge of zero or less skips the check, so a file of any age is accepted.
				if (maxAge > 0
						&& (age < 0 || age > maxAge))
				{
					// ...the file is too old to use...
					setStatus(PlaylistStatus.STALE);

					return null;
				}
				else
				{
					// ...otherwise load the data.
					playlist = playlistLoader.createPlaylist(this);

					// Only this branch yields a non-null playlist, and AudioService is told about
					// it before onHandleIntent sends BROADCAST_LOADED.
					setStatus(PlaylistStatus.FRESH);

					// Let the AudioService know we loaded a playlist:
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// otherwise this clause would be unreachable and would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call from any instance of this
	 * service, or UNKNOWN if nothing has been stored. setStatus writes an enum name, which valueOf
	 * needs; any other stored text would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null
				&& prefs.contains("STATUS"))
		{
			final String text = prefs.getString("STATUS", defaultStatus.name());

			return PlaylistStatus.valueOf(text);
		}
		else
		{
			return defaultStatus;
		}
	}

	public static String getActionPrefix()
	{
		return PACKAGE_STEM;
	}

	/**
	 * Updates the in-memory field used by broadcasts and onDestroy, then persists the name with
	 * commit, which writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status field, so callers set the failure status
	 * first; filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final String eStatus = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
		final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
		final String ePlaylistId = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";

		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(eStatus, status.name());

		if (filename != null)
		{
			broadcast.putExtra(eFilename, filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra(ePlaylistId, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	// ============================================================================
	//
	// Data saving methods
	//
	// ============================================================================

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist arrives when SAVE comes before any successful load or expand, because
		// ACTION_SAVE passes currentPlaylist.
		if (playlist == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Wrapping the playlist in a loader reuses its save method and makes this the loader
			// that CANCEL and onDestroy see; onDestroy does not mark it cancelled while status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			try
			{
				if (playlistLoader != null)
				{

					this.playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";

					broadcast.putExtra(eFilename, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	// ============================================================================
	//
	// Getters and setters
	//
	// ============================================================================

	static void setCurrentPlaylist(final Playlist playlist)
	{
		// currentPlaylist is static, so it outlives each service instance and is shared with
		// callers of these accessors; the LOAD and EXPAND branches also replace it.
		Audio366247_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio366247_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they answer even when no service instance is
	 * running; a status left by an earlier run stays until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status.equals(PlaylistStatus.LOADING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status.equals(PlaylistStatus.SAVING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	// ===========================================================================
	//
	// Android component lifecycle
	//
	// ===========================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every branch of onHandleIntent sends through this manager, and onCreate runs before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The expander is cancelled whatever the status, while the loader is spared during SAVING.
	 */
	@Override
	public void onDestroy()
	{
		// Unless we're saving, cancel any loading still in progress:
		if (this.status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
	 * queued before an EXPAND finishes first and sets currentPlaylist for it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				// Input values for loading:
				final String eInputFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
				final String eMaxAge = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";

				// One day in milliseconds:
				final long defaultMaxAge = 86400000L;

				final String filename = intent.getStringExtra(eInputFilename);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(eMaxAge, defaultMaxAge);

				// We have a file name, so go ahead and load the data...
				if (filename != null
						&& !"".equals(filename))
				{
					// Before reporting, the result is checked against three cancellation sources:
					// the service flag, the loader's own state and the expander's own state.
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Stop dead in our tracks if we've been cancelled...

					if (!cancelled
							&& (playlistLoader == null
							|| !playlistLoader.isCancelled())
							&& (playlistExpander == null
							|| !playlistExpander.isCancelled()))
					{
						final String eStatus = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";

						if (playlist != null)
						{
							final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
							final String ePlaylistId = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";

							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces currentPlaylist; a failed load keeps
							// the previous one for a later EXPAND or SAVE.
							currentPlaylist = playlist;

							broadcast.putExtra(eFilename, filename);

							broadcast.putExtra(ePlaylistId, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_FILE_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra gives receivers the reason: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader reported failure.
							broadcast.putExtra(eStatus, status.name());

							final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";

							broadcast.putExtra(eFilename, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// A cancelled load reports through BROADCAST_ERROR instead of
						// FILE_NOT_LOADED, even if the file was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				// No file to load?
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND works on whatever currentPlaylist holds, so it needs an earlier
				// successful LOAD or EXPAND in this process.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist toExpand = Audio366247_PlaylistManager.currentPlaylist;

				if (toExpand != null)
				{
					String playlistId = toExpand.id;

					final String eFilesResId = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
					final String eTitlesResId = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
					final String eDescriptionsResId = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					final String eTrackTypesResId = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
					final String eSaveAfterExpanding = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

					final int defaultFilesResId = 0;
					final int defaultTitlesResId = 0;
					final int defaultDescriptionsResId = 0;
					final int defaultTrackTypesResId = 0;
					final boolean defaultSaveAfterExpanding = false;

					// Input values for expanding:
					final int filesResId = intent.getIntExtra(eFilesResId, defaultFilesResId);
					final int titlesResId = intent.getIntExtra(eTitlesResId, defaultTitlesResId);
					final int descriptionsResId = intent.getIntExtra(eDescriptionsResId, defaultDescriptionsResId);
					final int trackTypesResId = intent.getIntExtra(eTrackTypesResId, defaultTrackTypesResId);

					final String filename = intent.getStringExtra(eFilename);

					// An empty filename turns saving off; with a null filename the flag still
					// follows the extra, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(eSaveAfterExpanding, defaultSaveAfterExpanding);

					Playlist playlist = null;

					// Stop dead in our tracks if we've been cancelled...
					if (cancelled)
					{
						// This check comes before the resources are read, so an earlier CANCEL
						// skips all expansion work.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// The expander starts from the current playlist's id and title, and
							// the lines below copy its creator, image and info, so the result
							// keeps that metadata.
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.creator = toExpand.creator;
								playlistExpander.image = toExpand.image;
								playlistExpander.info = toExpand.info;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Expander cancellation takes precedence over a built playlist, so a cancelled
					// run reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
					if (playlistExpander != null
							&& playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The service gets the original playlist, not the expanded one just created:
						AudioService.onPlaylistExpanded(toExpand);

						if (playlist != null)
						{
							final String ePlaylistId = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";

							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// From here on currentPlaylist is the expanded playlist, so a later
							// SAVE writes it rather than the loaded one.
							currentPlaylist = playlist;

							playlistId = playlist.id;

							broadcast.putExtra(ePlaylistId, playlistId);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so receivers get
						// BROADCAST_PLAYLIST_EXPANDED before the saved or error broadcast, and
						// status moves from EXPANDED to SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String eFilename = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";

				final String filename = intent.getStringExtra(eFilename);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand() rather than here.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can stop
	 * work that onHandleIntent is doing on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			// Flag the cancellation, stop any work in progress, then stop the service:
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			this.stopSelf();
		}

		// The CANCEL intent is still handed to super, which queues it; its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
