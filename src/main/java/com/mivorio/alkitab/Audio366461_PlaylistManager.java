/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Progress goes through
 * setStatus, which keeps it in a field and also writes it to a private SharedPreferences file, so
 * other components can poll it with readStatus and the is* helpers. onStartCommand runs on the
 * main thread before an intent is queued, which lets a CANCEL intent flag and cancel the loader or
 * expander that onHandleIntent is currently driving. Loaded and expanded playlists replace the
 * static current playlist, and later EXPAND and SAVE requests read it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio366461_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name, and also the name of the preferences file that
	 * holds the status.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.alkitab.Audio366461.PlaylistManager";
	private final static String PLAYLIST_PREFS_NAME = ACTION_PREFIX;
	private final static String STATUS_PREF = "STATUS";
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader was created last, for either loading or saving, so the cancel paths
	 * act on the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker; nothing in this class
	 * clears it, so later LOAD or EXPAND intents handled by the same instance also take the
	 * cancelled path.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance and is shared with package code through the
	 * getter and setter below; no synchronization guards it.
	 */
	private static Playlist currentPlaylist;

	public Audio366461_PlaylistManager()
	{
		super("Audio366461_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		// The trailing dot lets callers append a suffix such as "action.LOAD" to get the same
		// names this class compares against.
		return ACTION_PREFIX + ".";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	@SuppressWarnings("UnusedDeclaration")
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		Intent intent = new Intent(ACTION_PREFIX + ".action.LOAD", null, context, Audio366461_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
		// when maxAge > 0; an intent without this extra gets the one-day default instead.
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@SuppressWarnings("UnusedDeclaration")
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("UnusedDeclaration")
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("UnusedDeclaration")
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus internalStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				// Round-trips with setStatus, which stores newStatus.name(); valueOf throws
				// IllegalArgumentException if the stored text is not an enum name.
				internalStatus = PlaylistStatus.valueOf(prefs.getString(
								STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return internalStatus;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this, so no intent can be handled before onCreate has
		// run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if we're not saving then try and cancel
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above, which is left
		// alone while saving.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			// Because this runs before queuing, cancellation reaches work already running in
			// onHandleIntent; the CANCEL intent is still passed on to super and later reaches
			// onHandleIntent as a no-op.
			if ((ACTION_PREFIX + ".action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final Playlist loadedPlaylist;
		boolean expandedAndSaveRequested;
		final String action = intent.getAction();
		if ((ACTION_PREFIX + ".action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
			// Without the extra, the default max age is 86400000 ms, which is one day.
			final long maxAgeInMSecs = intent.getLongExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty name is rejected before any loader is created, so playlistStore
			// keeps its previous value.
			if (fileName != null && !"".equals(fileName))
			{
				loadedPlaylist = loadPlaylist(fileName, maxAgeInMSecs);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The success broadcasts are sent only if no cancel arrived; otherwise
			// CANCELLED_LOADING replaces whatever status loadPlaylist set. A null playlist gets
			// PLAYLIST_NOT_LOADED, whose status can be NOT_FOUND, STALE, ERROR_LOADING, or still
			// LOADING when the loader reported failure without an exception.
			if (!cancelled)
			{
				if (playlistStore == null || !playlistStore.isCancelled())
				{
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (loadedPlaylist != null)
						{
							broadcastLoadedPlaylist(loadedPlaylist, fileName);
						}
						else
						{
							broadcastNotLoadedPlaylist(fileName);
						}
						return;
					}
				}
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
		}
		else if ((ACTION_PREFIX + ".action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot change
			// which playlist this request expands.
			final Playlist mainPlaylist = currentPlaylist;
			if (mainPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = mainPlaylist.id;
			// Each id defaults to 0, which is not a valid resource id, so callers must supply all
			// four arrays or getStringArray throws.
			final int filesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
			expandedAndSaveRequested = false;
			// A null name passes this test, so saving can still be requested; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(fileName))
			{
				expandedAndSaveRequested = intent.getBooleanExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Resources resources;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, mainPlaylist.id);
				return;
			}
			else if (mainPlaylist == null)
			{
				loadedPlaylist = null;
			}
			else
			{
				resources = getResources();
				if (resources == null)
				{
					loadedPlaylist = null;
				}
				else
				{
					playlistExpander = new Playlist.PlaylistExpander(mainPlaylist.id,
									mainPlaylist.title);
					if (playlistExpander == null)
					{
						loadedPlaylist = null;
					}
					else
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander expander = playlistExpander;
						// Annotation, creator and info are not constructor arguments, so they are
						// copied before expand builds the result.
						expander.annotation = mainPlaylist.annotation;
						expander.creator = mainPlaylist.creator;
						expander.info = mainPlaylist.info;
						loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander's cancellation is checked only after expand returns, so a cancel during
			// expansion discards the result and reports CANCELLED_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				if (loadedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while the
					// broadcast below makes the expanded one current; when saving is requested,
					// the status then moves EXPANDED to SAVING to SAVED.
					AudioService.onPlaylistExpanded(mainPlaylist);
					broadcastExpandedPlaylist(loadedPlaylist);
					if (expandedAndSaveRequested)
					{
						savePlaylist(loadedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if ((ACTION_PREFIX + ".action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at this moment, which may be null and then yields
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME"));
		}
		else if ((ACTION_PREFIX + ".action.CANCEL").equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
		{
			return null;
		}
		Playlist loadedPlaylist = null;
		try
		{
			// The clock is read before load, so the time spent reading the file does not count
			// toward the age. Example: maxAge 86400000 and a timestamp 1000 ms older gives diff
			// 1000, which is fresh; a timestamp in the future gives a negative diff and counts as
			// stale.
			final long currentTimeInMillis = System.currentTimeMillis();
			playlistStore.load(this, fileName);
			// Cancelled or failed loads return null without changing the status, leaving it at
			// LOADING for the caller to interpret.
			if (playlistStore.isCancelled()) return loadedPlaylist;
			if (playlistStore.isFailed())
			{
				return loadedPlaylist;
			}
			if (maxAge > 0)
			{
				final long diff = currentTimeInMillis - playlistStore.timestamp;
				if (diff < 0 || diff > maxAge)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			loadedPlaylist = playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStore while the status is SAVING makes onDestroy leave this save
		// running rather than cancel it.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}
		try
		{
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSavedPlaylist(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences playlistPreferences = getSharedPreferences(PLAYLIST_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (playlistPreferences != null)
		{
			final SharedPreferences.Editor playlistPrefsEditor = playlistPreferences.edit();
			if (playlistPrefsEditor != null)
			{
				playlistPrefsEditor.putString(STATUS_PREF, newStatus.name());
				// commit writes synchronously, so the stored status is already visible to
				// readStatus when the broadcast that follows reaches receivers.
				playlistPrefsEditor.commit();
			}
		}
	}

	private void broadcastSavedPlaylist(final String fileName)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastExpandedPlaylist(final Playlist expandedPlaylist)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Updated before sending, so receivers calling getCurrentPlaylist see the expanded
		// playlist.
		currentPlaylist = expandedPlaylist;
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastLoadedPlaylist(final Playlist loadedPlaylist, final String fileName)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = loadedPlaylist;
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastNotLoadedPlaylist(final String fileName)
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status from loadPlaylist, since this method itself never sets one.
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
		loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent loadErrorIntent = new Intent();
		loadErrorIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadErrorIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
		// The filename and id extras are added only when non-null, so receivers can tell load,
		// expand and save errors apart by which extras are present.
		if (fileName != null)
		{
			loadErrorIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			loadErrorIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(loadErrorIntent);
	}
}
