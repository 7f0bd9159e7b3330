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
 * Runs load, expand and save requests one at a time on IntentService's worker thread. Each step is
 * written to SharedPreferences so other components can read progress through the static getStatus
 * helpers, and results go out as local broadcasts. Cancel requests are handled in onStartCommand
 * because onHandleIntent would only reach them after the running work had finished.
 */
public class Audio367163_PlaylistManager extends IntentService {
	/** Actions this service can handle */
	static final String ACTION_LOAD = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.CANCEL";

	// Parameters for Intents to this service
	static final String EXTRA_FILENAME = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	
	// Messages this service broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.ERROR";
	
	/** A static reference to the current playlist loaded by this service. */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, so no broadcast can be sent before then.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio367163_PlaylistManager() {
		super("Audio367163_PlaylistManager");
	}
	
	/** 
	 * Utility method to return a new Intent with action Audio367163_PlaylistManager.ACTION_LOAD and
	 * the specified filename.
	 * 
	 * @param ctx This application's context.
	 * @param filename The name of the playlist file to load.
	 * @return An Intent with action Audio367163_PlaylistManager.ACTION_LOAD
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		// A maximum age of zero disables the staleness check.
		final Intent intent =
			new Intent(ACTION_LOAD, null, ctx, Audio367163_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent applies when this extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** 
	 * Load a playlist from file.
	 * 
	 * @param filename The name of the file containing the playlist
	 * @param maxAgeMillisecs Playlist files older than this are considered "stale"
	 * @return The loaded playlist, null if the file is stale or an error occurs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			if (playlistFile != null) {
				// Record the system time before loading the file.
				final long systemTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On a cancelled or failed load this returns null and leaves the status unchanged;
				// the caller detects cancellation by checking isCancelled afterwards.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// The age is measured from the time taken before loading, so load time does
					// not count. Example: a timestamp of 900,000 and a systemTime of 1,000,000
					// give an age of 100,000 ms. A negative age means the file is dated in the
					// future and counts as stale.
					final long fileAge = systemTime - playlistFile.timestamp;
					// If the playlist file is too old, don't use it.
					if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// Load playlist from file
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// This must stay ahead of the IOException handler because FileNotFoundException is a
			// subclass of IOException; in the other order it would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Retrieve the PlaylistStatus from SharedPreferences
	 * @param ctx A ContextWrapper that can be used to access this application's SharedPreferences
	 * @return The returned status
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file and key must match setStatus.
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.alkitab.Audio367163.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values must remain names of PlaylistStatus constants, because valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the prefix of this service's action and broadcast names.
	 * @return The prefix for actions, broadcasts, and other string-encoded names of this service.
	 */
	public static String getPrefix() {
		// Matches the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a different prefix.
		return "com.mivorio.alkitab.Audio367163.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives any single service instance.
	 */
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, writes nothing and only reports
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING has to be set before writing so that onDestroy does not cancel the loader
			// mid-save.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					// Broadcast that the playlist was saved
					final Intent resultBroadcast = new Intent();
					resultBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					resultBroadcast.putExtra(EXTRA_FILENAME, filename);
					// Sent only if save returned without throwing.
					broadcastManager.sendBroadcast(resultBroadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.alkitab.Audio367163.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports whatever status is current, so setStatus must be called before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send an error broadcast
		final Intent resultBroadcast = new Intent();
		resultBroadcast.setAction(BROADCAST_ERROR);
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultBroadcast);
	}
	
	/**
	 * Returns a reference to the in-memory copy of the Playlist manipulated by this service.
	 * The playlist could be null or stale, depending upon the status of this service, and the success
	 * of a previous expand operation.
	 * 
	 * @return Reference to the current playlist (null or stale, depending on this service's status)
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * Check to see if this service is running, currently attempting to expand the current playlist
	 * @param ctx The context wrapper to use to access shared preferences
	 * @return True if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		// Reflects the last persisted status, which can remain after the service itself has
		// stopped.
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check to see if this service is running, currently attempting to load or expand a playlist
	 * @param ctx The context wrapper to use to access shared preferences
	 * @return True if the playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check to see if this service is running, currently attempting to (expand and) save a playlist
	 * @param ctx The context wrapper to use to access shared preferences
	 * @return True if the playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless we're in the middle of saving a playlist to file,
		// ask the loader to stop processing.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				// Sets the state directly, which the loader is expected to observe and stop on.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Ask the expander to stop expanding playlist items.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlistRec = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel reports CANCELLED_LOADING even
					// when a playlist was loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistRec != null) {
						if (playlistRec != null) {
							// Broadcast the loaded playlist
							final Intent resultBroadcast = new Intent();
							resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when a load succeeds.
							currentPlaylist = playlistRec;
							resultBroadcast.putExtra(EXTRA_FILENAME, filename);
							resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistRec.id);
							broadcastManager.sendBroadcast(resultBroadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static field so that a concurrent setCurrentPlaylist
				// cannot change the playlist mid-expand.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Run the expansion of simplified tracks in the playlist
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								// Every resource id must be supplied, because the default of 0
								// makes getStringArray throw Resources.NotFoundException.
								final int filesResId = intent.getIntExtra(
										EXTRA_FILES_RES_ID, 0);
								final int titlesResId = intent.getIntExtra(
										EXTRA_TITLES_RES_ID, 0);
								final int descriptionsResId = intent.getIntExtra(
										EXTRA_DESCRIPTIONS_RES_ID, 0);
								final int trackTypesResId = intent.getIntExtra(
										EXTRA_TRACK_TYPES_RES_ID, 0);

								// all the tracks from the playlist
								final String[] files = res.getStringArray(filesResId);
								// corresponding array of track titles
								final String[] titles = res.getStringArray(titlesResId);
								// corresponding array of track descriptions
								final String[] descriptions = res.getStringArray(descriptionsResId);
								// corresponding array of track types
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies metadata that the expander constructor does not receive.
								expander.annotation = originalPlaylist.annotation;
								expander.image = originalPlaylist.image;
								expander.creator = originalPlaylist.creator;

								// This next call executes the file expansion logic in expander,
								// then performs a getter to return the playlist that it created
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expander may have been cancelled by a call to onDestroy or a cancel request
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion; currentPlaylist
						// switches to the expanded copy just below.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (expandedPlaylist != null) {
							// Broadcast the expanded playlist
							final Intent resultBroadcast = new Intent();
							resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultBroadcast);
						}

						// Save the expanded playlist if requested
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// A null filename passes this check, and savePlaylist then rejects it with
						// ERROR_SAVING.
						if (saveAfterExpanding && !"".equals(filename)) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding requires an earlier successful load; without one there is no
					// playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Also set inside savePlaylist; setting it here covers the time before that call.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Called after this service receives startService(Intent).  If the intent action was ACTION_CANCEL,
	 * the loader and actions are cancelled, performing the appropriate cleanup.  The intent is then
	 * passed on to the super class.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so it can reach work that is already running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Stop the load and expand actions, and make sure they shut themselves down.
			this.cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
