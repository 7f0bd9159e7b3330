package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is also persisted to shared preferences, so other components can read it through
 * getStatus without binding to the service.
 */
public class Audio366515_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread. Nothing in this
	 * instance resets it once set.
	 */
	private volatile boolean cancelled;


	private static final String intentPrefix = "com.mivorio.alkitab.Audio366515.PlaylistManager.";
	private static final String actionPrefix = intentPrefix + "action.";
	private static final String broadcastPrefix = intentPrefix + "broadcast.";
	/**
	 * Extras use a shorter prefix than the actions and broadcasts, so receivers must use these
	 * constants rather than build keys from getPrefix.
	 */
	private static final String extraPrefix = "com.mivorio.alkitab.PlaylistManager.extra.";

	/** If intent contains this action, the service will try to load a playlist */
	public static final String ACTION_LOAD = actionPrefix + "LOAD";

	/** If intent contains this action, the service will try to expand the current playlist */
	public static final String ACTION_EXPAND = actionPrefix + "EXPAND";

	/** If intent contains this action, the service will try to save the current playlist */
	public static final String ACTION_SAVE = actionPrefix + "SAVE";

	/**
	 * If intent contains this action, the service will attempt to cancel
	 * ACTION_LOAD or ACTION_EXPAND
	 */
	public static final String ACTION_CANCEL = actionPrefix + "CANCEL";

	/** This broadcast is sent when loading, expanding or saving fails or is cancelled */
	public static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";

	/** When a requested playlist is successfully loaded, you can use this broadcast */
	public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";

	/** BROADCAST_ERROR sends this extra */
	public static final String EXTRA_STATUS = extraPrefix + "STATUS";

	/** Used to receive the name of the file to be loaded or saved */
	public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";

	/** Used to receive the maximum desired age (in milliseconds) of the file to be loaded */
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

	/** Default maximum age of a playlist file (one day) */
	static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Used to return the playlist id with the error, loaded and expanded broadcasts
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio366515_PlaylistManager.ACTION_LOAD, null, context,
			Audio366515_PlaylistManager.class);
		i.putExtra(Audio366515_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age
		// is accepted.
		i.putExtra(Audio366515_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

	/** This constructor is required, and calls the super IntentService(String) constructor
	 * with the name for a worker thread.
	 */
	public Audio366515_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio366515_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents in order. A queued cancel would only be handled after the load or expand it
			// targets had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/** The IntentService calls this method from the default worker thread with
	 * the intent that started the service.  When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, one day applies: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylistFile(filename, maxAge);

			// Only report the result if neither the service, the loader nor the expander was cancelled
			if (!cancelled && (loader == null || !loader.isCancelled()) &&
				(expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					// Broadcast that there's a playlist
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// A playlist loaded after a cancel is discarded: currentPlaylist keeps its old
				// value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			// Work from a local copy so that setCurrentPlaylist on another thread cannot swap the
			// playlist mid-expansion.
			Playlist toExpand = currentPlaylist;
			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String id = toExpand.id;

			// All four resource ids must be supplied. With the default 0, getStringArray throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still gives true here when the flag is set. savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterward = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				return;
			} else if (toExpand != null) {
				// Accessing resources while expanding the playlist
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.creator = toExpand.creator;
						expander.info = toExpand.info;
						expander.annotation = toExpand.annotation;
						expander.image = toExpand.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}

			// Checked after build, so a cancel that arrives during expand wins over a playlist
			// that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			// Did we manage to create a playlist?
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the playlist as it was before expansion.
				// currentPlaylist is replaced with the expanded one just below.
				AudioService.onPlaylistExpanded(toExpand);

				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}

				if (saveAfterward) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever currentPlaylist holds at this moment. If it is null, this yields
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}


	/**
	 * savePlaylist reuses the loader field, so during SAVING that field holds the save's loader.
	 * It is left alone so the save is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Don't change the loader's state in the middle of a SAVING
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Stop loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expander if it has started
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads the playlist from the given file. Returns null if the file is
	 * missing, older than maxAge, could not be read or the load was stopped.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		final long now = System.currentTimeMillis();
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loader.load(this, filename);
				// Status is left at LOADING. If this was an abort rather than a cancel, the
				// NOT_LOADED broadcast carries LOADING.
				if (loader.isCancelled() || loader.isFailed())
					// If the load has been aborted, do NOT change state
					return null;

				// was it modified recently?
				long age = now - loader.timestamp;
				// A negative age (modified in the future) counts as stale. Example: maxAge
				// 86,400,000 and a file modified 25 hours ago gives an age of 90,000,000, so the
				// result is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The preference file name is intentPrefix without its trailing dot, and it must match
	 * setStatus. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(intentPrefix.substring(0, intentPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	public static String getPrefix() {
		return intentPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes out the playlist's data to a file.
	 * @param playlist The playlist to be saved.
	 * @param filename the name of the file to write to.
	 *
	 * @see Playlist.PlaylistLoader#save(android.content.Context, String)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces any load loader, so a cancel during the save targets this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Status values need to be persisted
	/**
	 * Writes out the current playlist status.
	 *
	 * @param newStatus The value to be stored (cannot be null).
	 *
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Kept in memory for this service and persisted for other components.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(intentPrefix.substring(0, intentPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a broadcast sent after setStatus is never seen
				// before the persisted status changes.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted value, so a status such as LOADING remains visible if the service
	 * stops before writing a final state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
