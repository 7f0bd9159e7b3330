/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome with a local broadcast. Every step records a PlaylistStatus in
 * the volatile field and in a private SharedPreferences file, so readStatus and the is... helpers
 * can report progress to other components. The loaded or expanded playlist is held in the static
 * currentPlaylist, which EXPAND and SAVE read, so a successful load or setCurrentPlaylist must
 * come before them. Cancel requests are handled in onStartCommand on the main thread, which sets
 * flags on the current loader or expander; onHandleIntent checks those flags after the work
 * returns.
 */
package com.mivorio.alkitab;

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
 * An IntentService that manages a playlist in the background.
 */
public class Audio366870_PlaylistManager extends IntentService {
	/**
	 * Static, so it belongs to the class rather than to one service instance; it is set only after
	 * a successful load or expand and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Shared by the intent actions and the broadcast actions, and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.alkitab.Audio366870.PlaylistManager."; 
	
	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * missing, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preference constants
	private static final String PREF_FILE = "com.mivorio.alkitab.Audio366870.PlaylistManager";
	/**
	 * Holds the name() of a PlaylistStatus, which readStatus turns back into the enum.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio366870_PlaylistManager() {
		super("Audio366870_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means the loaded file is never judged stale, whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio366870_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. On cancel or
	 * failure the status is not changed here, so it stays LOADING unless onHandleIntent then
	 * records the cancel.
	 */
	private Playlist loadPlaylist(String loadPlaylistFilename, long loadPlaylistMaxAgeMillisecs) {
		Playlist result = null;
		// A new loader is made for each load and kept in the field, so a cancel arriving mid-load
		// can reach it.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistStore.load(this, loadPlaylistFilename);
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return result;
				
				// Age is measured from before load(), so time spent opening does not count.
				// Example: max age 86,400,000 ms, file written two days earlier, age 172,800,000
				// ms, so the playlist is stale. A negative age means the timestamp is in the
				// future.
				long age = startTime - playlistStore.timestamp;
				if (loadPlaylistMaxAgeMillisecs > 0 && (age < 0 || age > loadPlaylistMaxAgeMillisecs)) {
					/*
					 * Either the file's timestamp is in the future, or the file is too old.
					 * We declare the playlist stale.
					 */
					saveStatus(PlaylistStatus.STALE);
					return result;
				}
				// FRESH is stored and AudioService is told only after createPlaylist() succeeds. The loaded
				// broadcast follows in onHandleIntent.
				result = playlistStore.createPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both states are read from one snapshot; the load and expand paths write them at the start
	 * and replace them with a final status at the end.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without creating a loader. Otherwise SAVING is stored before the loader exists, so onDestroy
	 * leaves this loader alone.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(p);
		if (playlistStore == null)
			return;
		
		try {
			playlistStore.save(this, filename);
			saveStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously on the
	 * worker thread, so a readStatus made after this returns sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * The status extra is whatever the field holds, so each caller runs saveStatus first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, which every broadcast path depends on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Cancel unfinished file work unless a save is in progress,
		 * and cancel any unfinished expansion.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, so a cancel takes effect
		// at once instead of waiting in the queue. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it because it matches no branch.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so for the rest of this instance any later LOAD reports
				// CANCELLED_LOADING and any later EXPAND reports CANCELLED_EXPANDING.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			saveStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load because a cancel can arrive while it runs; the expander may
			// remain from an earlier EXPAND in this same instance.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the current playlist; every failure keeps
					// the previous one.
					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
				// still LOADING when the loader failed without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			
			// Expansion starts from the current playlist, so a load must succeed first.
			Playlist p = currentPlaylist;
			if (p == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String origId = p.id;
			Playlist newP = null;
			
			// Missing extras give 0, so callers are expected to supply all four string array ids.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag to be true and a non-empty filename. A null filename passes
			// this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else if (p != null) {
				Resources r = getResources();
				if (r != null) {
					// Stored in the field so onStartCommand and onDestroy can cancel the
					// expansion; it takes the original playlist's id and title.
					expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (expander != null) {
						String[] filenames = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descriptions = r.getStringArray(descriptionsId);
						String[] trackTypes = r.getStringArray(trackTypesId);
						
						// The repeat and shuffle modes are copied so the expanded playlist keeps
						// the original's settings.
						expander.repeatMode = p.repeatMode;
						expander.shuffleMode = p.shuffleMode;
						
						newP = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// An expansion cancelled partway is reported with the id of the playlist that was
			// being expanded.
			if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origId);
				return;
			}
			
			if (newP != null) {
				// EXPANDED is stored and the expanded broadcast sent before any save, so if the
				// save fails the final status is ERROR_SAVING even though expansion succeeded.
				saveStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);
				if (newP != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newP;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newP.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save)
					savePlaylist(newP, filename);
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the current playlist; if there is none, savePlaylist records ERROR_SAVING.
			saveStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
