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
 * An IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread. The fields written from both sides are
 * therefore volatile.
 */
public class Audio366504_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is set by sendLoaded, sendExpanded and
	 * setSharedPlaylist, and read by the EXPAND and SAVE actions.
	 */
	private static Playlist sharedPlaylist = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio366504_PlaylistManager() {
		super("Audio366504_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the writer from savePlaylist. It is left alone so a write in
		// progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here rather than in onHandleIntent because the queue would only
			// reach it after the running load or expand had finished. Once set, cancelled stays
			// true for this service instance.
			if (Audio366504_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// This also queues the CANCEL intent, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save actions and broadcasts the result of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (Audio366504_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio366504_PlaylistManager.EXTRA_FILENAME);
			// Without the extra, the one-day default applies. createLoadIntent passes 0 to turn
			// the age check off.
			final long maxAge = intent.getLongExtra(
					Audio366504_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio366504_PlaylistManager.MAX_PLAYLIST_AGE);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked before the null test because loadPlaylist also returns null when cancelled.
			// A cancelled load must report CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
			if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio366504_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			sendLoaded(filename, playlist);
			
		} else if (Audio366504_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already in sharedPlaylist, from an earlier LOAD or from
			// setSharedPlaylist.
			Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured up front so the error broadcasts below can name the playlist.
			final String playlistId = playlist.id;

			// A missing extra gives 0, which is not a valid resource id. getStringArray then
			// throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(Audio366504_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Audio366504_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Audio366504_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Audio366504_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(Audio366504_PlaylistManager.EXTRA_FILENAME);
			// A null filename can still set save to true. savePlaylist then reports ERROR_SAVING.
			final boolean save = "".equals(filename) ? false :
				intent.getBooleanExtra(Audio366504_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expander takes over the settings of the playlist being expanded
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.title = playlist.title;
						expander.creator = playlist.creator;
						expander.annotation = playlist.annotation;
						// expand takes titles before descriptions, unlike the order the arrays
						// were read above.
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is tested first so a cancelled expansion reports CANCELLED_EXPANDING
			// even when expanded is null.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the unexpanded playlist, while sendExpanded stores the
				// expanded one in sharedPlaylist. The broadcast goes out before the save, so
				// receivers do not wait for the write.
				AudioService.onPlaylistExpanded(playlist);
				sendExpanded(expanded);
				if (save) {
					savePlaylist(expanded, filename);
				}
			}
		} else if (Audio366504_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(Audio366504_PlaylistManager.EXTRA_FILENAME);
			// A null sharedPlaylist or an empty filename ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
	}
	
	/**
	 * If maxAge is positive and more than maxAge milliseconds have elapsed, the playlist
	 * is considered too old to use.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader(); 
		if (playlistLoader == null) {
			return playlist;	// equivalent to "return null"
		}
		try {
			// Taken before the header is read, so read time does not add to the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(Audio366504_PlaylistManager.this, filename);
			
			// If cancelled, just return a null value.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Returns without changing the status, so it is still LOADING.
				return playlist;	// equivalent to "return null"
			}
			
			// Check the age of the playlist
			final long then = playlistLoader.timestamp;
			final long age = now - then;
			// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A
			// timestamp in the future (age < 0) is also STALE. A maxAge of 0 or less skips the
			// check.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Load the playlist file
			playlist = playlistLoader.createPlaylist(Audio366504_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so CANCEL and onDestroy now act on this writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(Audio366504_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio366504_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void sendLoaded(final String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio366504_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast is sent, so a receiver calling getSharedPlaylist sees the
		// new playlist.
		Audio366504_PlaylistManager.sharedPlaylist = playlist;
		broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio366504_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio366504_PlaylistManager.sharedPlaylist = playlist;
		broadcastIntent.putExtra(Audio366504_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The filename and id extras are left out when null, so receivers must allow them to be
	 * missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio366504_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio366504_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio366504_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio366504_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// The prefix of the action and broadcast names used by this service.
	public static String getPrefix() {
		return "com.mivorio.alkitab.Audio366504.PlaylistManager.";
	}
	
	// Creates an intent that loads the given playlist file without checking its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio366504_PlaylistManager.ACTION_LOAD, null, context,
				Audio366504_PlaylistManager.class);
		intent.putExtra(Audio366504_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio366504_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Name of the shared preferences holding the status.
	private static final String PREFS_NAME = "com.mivorio.alkitab.Audio366504.PlaylistManager";
	
	// The name of the playlist file.
	public final static String EXTRA_FILENAME =
		"com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	
	// The ID of the playlist. Used when sending broadcasts back to the calling activity.
	public final static String EXTRA_PLAYLIST_ID =
		"com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	
	// MAX_AGE_MILLISECS. The playlist in the persisted file must be no more than
	// MAX_AGE_MILLISECS old. Otherwise, the playlist is considered too old and
	// can't be used. MAX_AGE_MILLISECS should be "0" or a negative number if
	// no age checking should be done. 
	public final static String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// For expanding, this is a boolean telling whether the playlist should be saved after
	// it is expanded.
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// For expanding a playlist, this is the resource ID that should be used in a call to
	// getResources().getStringArray() to provide the "files" string array.
	public final static String EXTRA_FILES_RES_ID =
		"com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	
	// For expanding a playlist, this is the resource ID that should be used in a call to
	// getResources().getStringArray() to provide the "titles" string array.
	public final static String EXTRA_TITLES_RES_ID =
		"com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	
	// For expanding a playlist, this is the resource ID that should be used in a call to
	// getResources().getStringArray() to provide the "descriptions" string array.
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// For expanding a playlist, this is the resource ID that should be used in a call to
	// getResources().getStringArray() to provide the "track types" string array.
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// The name of the current status, sent with error and not-loaded broadcasts.
	public final static String EXTRA_STATUS =
		"com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	
	// Action. Loads a playlist asynchronously.
	public final static String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	
	// Action. Expands a playlist asynchronously.
	public final static String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	
	// Action. Saves a playlist asynchronously.
	public final static String ACTION_SAVE =
		getPrefix() + "action.SAVE";
	
	// Action. Requests that the current operation be aborted as soon as possible.
	public final static String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";
	
	/**
	 * Only the ACTION_ and broadcast names use getPrefix(). The EXTRA_ keys use their own fixed
	 * prefix, and senders and receivers depend on both exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Default maximum age of a loaded playlist.
	 */
	public final static long MAX_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;	// in milliseconds
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Status is kept in shared preferences so it can be read from any context without reaching the
	 * service. valueOf throws IllegalArgumentException if the stored name is no longer a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.EXPANDING;
	}
	
}
