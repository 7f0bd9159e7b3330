/*
 * Runs playlist work for the audio player as a queued background service: it loads a playlist
 * file, expands the loaded compact playlist into full tracks from string-array resources, and
 * saves a playlist. Each request arrives as an intent handled one at a time on the worker thread,
 * and the outcome is reported by a local broadcast. The shared static currentPlaylist carries
 * results between requests, so an expand or save only works after a load (or an earlier expand)
 * has set it. Every status change goes to a field and to shared preferences, so other components
 * can query progress through the static helpers. A cancel intent is acted on in onStartCommand,
 * not in the queue.
 */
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
import java.util.concurrent.TimeUnit;

public class Audio367168_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.alkitab.Audio367168.PlaylistManager.";

	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS =
			"com.mivorio.alkitab.PlaylistManager.extra.STATUS";

	public static final String PREFS_NAME =
			"com.mivorio.alkitab.Audio367168.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static so that it outlives the service instance; each successful load or expand replaces it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio367168_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last request of any instance of
	 * this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS)) {
			String statusStr = sp.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static Intent newLoadIntent(Context c, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio367168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Return intents that specify 0 as the maximum age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Kept in fields so that onDestroy and onStartCommand, which run on the main thread, can
	 * cancel the worker thread's current load, save or expansion.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; no code here sets it back to false.
	 */
	private volatile boolean cancelled;

	public Audio367168_PlaylistManager() {
		super("Audio367168_PlaylistManager");
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error to any listeners.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells listeners which stage failed, such as ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
	 * failed. On success or on an exception it sets the status. When the loader ends cancelled or
	 * failed without throwing, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus newStatus = null;
			try {
				// Taken before loading, so a slow load does not make the file look older.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.isFailed()) {
					long fileAge = now - playlistFile.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours
					// ago has an age of 90,000,000 ms and is STALE. A timestamp in the future
					// gives a negative age and is also treated as STALE.
					if ((maxAgeMillisecs > 0)
							&& ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist loadedPlaylist = playlistFile
							.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before the caller checks for cancellation and
					// before any broadcast is sent.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we haven't finished saving, that's fine, allow it to continue.
		if (status != PlaylistStatus.SAVING) {
			// But if we are loading, cancel that.
			if ((playlistFile != null) &&
					(playlistFile.isPending()
							|| playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expansion in progress.
		if ((expander != null) &&
				(expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent
					.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							TimeUnit.HOURS.toMillis(24));
			if ((playlistFilename == null) ||
					"".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				// Load an existing playlist from disk.
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation takes priority over the load result, so a playlist that loaded
				// fully is still discarded if a cancel arrived meanwhile.
				boolean wasCancelled = cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((expander != null) && expander.isCancelled());
				if (wasCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver can read it through
						// getCurrentPlaylist.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast that the playlist wasn't loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the previous playlist file into a full playlist.
			Playlist compactPlaylist = currentPlaylist;
			if (compactPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String compactPlaylistId = compactPlaylist.id;
			Playlist expandedPlaylist = null;
			// A missing resource id arrives as 0 and is passed unchanged to getStringArray.
			int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// Only save if the playlist has a filename.
			boolean shouldSave = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived before this point stops the work before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compactPlaylist.id);
				return;
			} else {
				// Expand the compact playlist.
				if (compactPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								compactPlaylist.id,
								compactPlaylist.title);
						if (expander != null) {
							String[] fileNames = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] types = res
									.getStringArray(trackTypesResId);
							expander.annotation = compactPlaylist.annotation;
							expander.creator = compactPlaylist.creator;
							expander.image = compactPlaylist.image;
							// The four resource arrays are passed to the expander as parallel
							// lists of file names, titles, descriptions and track types.
							expandedPlaylist = expander.expand(
									fileNames, titles, descriptions, types)
									.build();
						}
					}
				}
			}
			// Checked after expand returns, because a cancel from the main thread can end the
			// expansion part way.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compactPlaylistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the compact playlist, since currentPlaylist is replaced by the expanded
					// one just below.
					AudioService.onPlaylistExpanded(compactPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// A null filename passes the shouldSave test; savePlaylist then reports
					// ERROR_SAVING for it.
					if (shouldSave) {
						savePlaylist(expandedPlaylist,
								intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compactPlaylistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while a long request is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist,
			String filename) {
		if ((playlist == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist to disk.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status used in broadcasts and also persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Write playlist status to preferences.
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

}
