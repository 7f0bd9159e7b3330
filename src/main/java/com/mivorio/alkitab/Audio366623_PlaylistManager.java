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
 * Used to load, expand and save playlists. An IntentService, so calling code can communicate by starting intents
 * for this service, etc. See the onHandleIntent method to see what actions are handled and how paramters are used.
 */
public class Audio366623_PlaylistManager extends IntentService {
		
	/**
	 * Action and broadcast strings are built from this prefix, so senders and receivers must use
	 * these constants rather than literal strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.alkitab.Audio366623.PlaylistManager.";
	
	// Name of the shared preferences that hold the status.
	private static final String PREFS_NAME = "com.mivorio.alkitab.Audio366623.PlaylistManager";
	
	// Actions, used for Intents received in onHandleIntent.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts, sent by Intents from onHandleIntent.
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Keys for data in Intent extras for the above actions.
	private static final String KEY_PREFIX = "com.mivorio.alkitab.PlaylistManager.extra.";
	protected static final String KEY_FILENAME = KEY_PREFIX + "FILENAME";
	protected static final String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String KEY_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
	protected static final String KEY_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID";
	protected static final String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String KEY_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";
	protected static final String KEY_STATUS = KEY_PREFIX + "STATUS";

	// The one and only Playlist object being managed by this service right now, can be null
	// if no Playlist has been loaded yet.
	private static Playlist currentPlaylist = null;
	
	// Stores the status of the current Playlist, or the last Playlist that was handled
	// by this service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The file used to load the current Playlist.
	private volatile Playlist.PlaylistLoader playlistFile;
	
	// The expander currently in use, used to generate the current Playlist.
	private volatile Playlist.PlaylistExpander expander;

	// Set by onStartCommand for ACTION_CANCEL event.
	private volatile boolean cancelled;
	
	// To send broadcasts.
	private LocalBroadcastManager broadcaster;
	
	// Creates new PlaylistManager named appropriately.
	public Audio366623_PlaylistManager() {
		// IntentService uses this name for its worker thread. All intents are handled one at a
		// time on that thread.
		super(Audio366623_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an Intent that most likely can be used to load a playlist with the provided file name.
	 * @param context Context used to create the Intent.
	 * @param filename The name of the file to try to load a Playlist from.
	 * @return Intent that most likely can be used to load a playlist with the provided file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent for this class. A max age of 0 turns off the staleness check in
		// loadPlaylist, so a saved playlist of any age loads.
		Intent load = new Intent(ACTION_LOAD, null, context, Audio366623_PlaylistManager.class);
		load.putExtra(KEY_FILENAME, filename);
		load.putExtra(KEY_MAX_AGE_MILLISECS, (long) 0);
		return load;
	}

	/**
	 * Loads a playlist from the provided filename.
	 * @param filename Name of the file to load playlist from.
	 * @param maxAgeMilliseconds The maximum age in milliseconds that is allowed for the playlist to be, relative
	 * to now and the time at which the playlist was created. This is checked after the file is loaded but before
	 * a playlist is generated from the file.
	 * @return Playlist loaded from file, or null if error.
	 */
	// NB: updates status.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;	
		// Kept in a field so onStartCommand and onDestroy can mark this loader cancelled while
		// load() runs on the worker thread.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Load file.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				boolean tooOld = false;
				// Cancelled or failed loads return null and leave the status as the caller set it,
				// LOADING for ACTION_LOAD.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return playlist;
				}
				else {
					long age = now - playlistFile.timestamp;
					// Only a positive limit is checked. A negative age (created in the future by
					// this clock) counts as too old too. Example: limit 86400000, age 90000000
					// gives STALE.
					if (maxAgeMilliseconds > 0) {
						if (age < 0 || age > maxAgeMilliseconds) {
							tooOld = true;
						}
					}
				}
				if (tooOld) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Create playlist from file contents.
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current status of the PlaylistManager service from local storage. Gives a guess
	 * at status, without actually knowing what's going on at the moment.
	 * @param context Context to use to access the local storage.
	 * @return Current status of the PlaylistManager, retrieved from local storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored value must be an enum name written by setStatus. Any other string makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves provided playlist to provided file.
	 * @param playlist Playlist to save to file.
	 * @param filename Name of the file to save Playlist to.
	 */
	// NB: updates status.
	private void savePlaylist(Playlist playlist, String filename) {
		// Sanity check.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone so the save is not cut
		// short.
		setStatus(PlaylistStatus.SAVING);
		
		// Create PlaylistFile object from playlist and save.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedResult = new Intent();
				savedResult.setAction(BROADCAST_PLAYLIST_SAVED);
				savedResult.addCategory(Intent.CATEGORY_DEFAULT);
				savedResult.putExtra(KEY_FILENAME, filename);
				broadcaster.sendBroadcast(savedResult);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}
	}

	/**
	 * Updates the status of this Service on the one hand, and then stores it in shared 
	 * preferences so it can be retrieved in parts of the application not related to this 
	 * Service.
	 * @param newStatus New status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Status goes to shared preferences so the static readStatus helpers can see it without a
		// handle on this service.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously. That is acceptable here because callers run on
				// the worker thread, and readers see the new value at once.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent errorResult = new Intent();
		errorResult.setAction(BROADCAST_ERROR);
		errorResult.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before
		// broadcastError.
		errorResult.putExtra(KEY_STATUS, status.name());
		if (filename != null) errorResult.putExtra(KEY_FILENAME, filename);
		if (playlistID != null) errorResult.putExtra(KEY_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(errorResult);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads current status from persistent storage and determines whether the PlaylistManager
	 * is in the process of expanding a playlist.
	 * @param context The context that can be used to read the status from persistent storage.
	 * @return True if PlaylistManager is in process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio366623_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads current status from persistent storage and determines whether the PlaylistManager
	 * is in the process of loading or expanding a playlist.
	 * @param context The context that can be used to read the status from persistent storage.
	 * @return True if PlaylistManager is in process of loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio366623_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads current status from persistent storage and determines whether the PlaylistManager
	 * is in the process of saving a playlist, or expanding a playlist and then saving it
	 * afterward.
	 * @param context The context that can be used to read the status from persistent storage.
	 * @return True if PlaylistManager is in process of saving a playlist, or expanding a
	 * playlist and then saving it afterward.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio366623_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Only need one broadcaster, works from all intents we receive.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is marked as cancelled unless the status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		// Cancel and stop flags are set before the superclass tears down the worker thread.
		super.onDestroy();
	}
	
	// Handles Intents to load, expand, save and cancel Playlists.
	// ----- Action ACTION LOAD -----
	// Parameters: KEY_FILENAME = name of the file to load playlist from.
	//   KEY_MAX_AGE_MILLISECS = maximum age of the saved playlist, one day if not provided.
	// 
	// Expected Result: The service creates an intent.  The intent will be of type BROADCAST_PLAYLIST_LOADED and
	// have KEY_FILENAME set to the filename of the Playlist that was successfully loaded and KEY_PLAYLIST_ID set to
	// its ID. If the playlist could not be loaded, the Intent is of type BROADCAST_PLAYLIST_NOT_LOADED, and will have
	// KEY_STATUS set to the resulting status. The Broadcaster associated with the Context
	// of this service will broadcast the Intent to any of its registered Receivers.
	//
	// If no filename is provided or loading was cancelled, the service sends a BROADCAST_ERROR Intent
	// that will have KEY_FILENAME set.
	//
	// ----- Action ACTION SAVE -----
	// Parameters: KEY_FILENAME = name of the file that the current Playlist will be saved to.
	// 
	// Expected Result: The service creates an intent. The intent will be of type BROADCAST_PLAYLIST_SAVED and
	// have KEY_FILENAME set to the filename of the Playlist that was successfully saved. The Broadcaster associated
	// with the Context of this service will broadcast the Intent to any of its registered Receivers.
	//
	// If the playlist cannot be saved, the service sends a BROADCAST_ERROR Intent that will have KEY_FILENAME set.
	//
	// ----- Action ACTION EXPAND -----
	//   KEY_FILES_RES_ID = resource ID for string array containing list of track names
	//   KEY_TITLES_RES_ID = resource ID for matching string array containing list of track titles
	//   KEY_DESCRIPTIONS_RES_ID = resource ID for matching string array containing list of track descriptions
	//   KEY_TRACK_TYPES_RES_ID = resource ID for string array containing list of track types
	//   KEY_SAVE_AFTER_EXPANDING = whether to save the playlist after expanding it.
	//   KEY_FILENAME = name of the file to save the playlist to afterward.
	//   The Playlist used for expansion is the current Playlist of this service.
	// 
	// Expected Result: The service creates an intent.  The intent will be of type BROADCAST_PLAYLIST_EXPANDED and
	// have KEY_PLAYLIST_ID set to the ID of the Playlist that was successfully expanded. The Broadcaster associated
	// with the Context of this service will broadcast the Intent to any of its registered Receivers.
	//
	// If there is a failure expanding the playlist, the service sends a BROADCAST_ERROR Intent.
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// An empty filename means "do not save" for ACTION_EXPAND.
		final String NO_FILENAME_PROVIDED = "";
		
		Playlist playlist;
		Resources res;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD ACTION -------------------------------------------------------------
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(KEY_FILENAME);
				// Default of one day for saved playlist max age in milliseconds.
				final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
				// The one-day default (24*60*60*1000 = 86400000 ms) applies only when the extra is
				// absent. createLoadIntent always sends 0.
				long maxAgeMilliseconds = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked after loading. A cancelled load reports BROADCAST_ERROR,
				// not PLAYLIST_NOT_LOADED, even if a playlist was read.
				if (this.cancelled ||
				      ((this.playlistFile != null) && (playlistFile.isCancelled())) ||
					  ((this.expander != null) && (expander.isCancelled()))) {   
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Covers not found, stale, I/O error and loader failure. KEY_STATUS tells them
				// apart. currentPlaylist keeps its previous value.
				if (playlist == null) {
					Intent loadResult = new Intent();
					loadResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadResult.addCategory(Intent.CATEGORY_DEFAULT);
					loadResult.putExtra(KEY_STATUS, status.name());
					loadResult.putExtra(KEY_FILENAME, filename);
					broadcaster.sendBroadcast(loadResult);
				}
				else {
					if (playlist != null) {
						Intent loadResult = new Intent();
						loadResult.setAction(BROADCAST_PLAYLIST_LOADED);
						loadResult.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful, uncancelled load.
						currentPlaylist = playlist;
						loadResult.putExtra(KEY_FILENAME, filename);
						loadResult.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadResult);
					}
				}
			}
			// EXPAND/SAVE ACTION (expand, optionally save) -------------------------------------------------------------
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = NO_FILENAME_PROVIDED;
				playlist = currentPlaylist;
				String playlistID = null;
				
				int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;
				
				boolean saveAfterExpanding = false;
				
				// Expansion needs a playlist loaded or set through setCurrentPlaylist first.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				else {
					playlistID = playlist.id;

					// Each ID must name an existing string array. A missing extra defaults to 0,
					// which getStringArray rejects with Resources.NotFoundException.
					filesResID = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(KEY_FILENAME);
					
					// Only if both the autosave is set to true AND the filename is not empty.
					saveAfterExpanding = (!NO_FILENAME_PROVIDED.equals(filename) &&
							intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, saveAfterExpanding));

					// The cancelled flag is set by onStartCommand on the main thread, so it can
					// change while this intent runs.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							if ((res = getResources()) != null) {
								// The expander copies the source playlist's id and name, so the
								// expanded playlist has the same id as before.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descriptions = res.getStringArray(descriptionsResID);
									final String[] trackTypeStrings = res.getStringArray(trackTypesResID);
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expander.info = playlist.info;
									playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
					// Cancellation during expand() wins over a non-null result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This runs before currentPlaylist is replaced below, so AudioService
							// gets the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								Intent expandResult = new Intent();
								expandResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandResult.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandResult.putExtra(KEY_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(expandResult);
							}
							// Saving happens only after the EXPANDED status and broadcast.
							// savePlaylist then moves the status on to SAVING and SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}	
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			// SAVE ACTION -------------------------------------------------------------
			else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist as it is now. A null playlist or empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename;
				playlist = currentPlaylist;
				
				filename = intent.getStringExtra(KEY_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			// CANCEL ACTION -------------------------------------------------------------
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	// NB: sets cancelled and other variables when handling cancel intents.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // Checked by onHandleIntent.
				if (playlistFile != null) {
					// Sets loader state directly. onHandleIntent checks isCancelled() after load()
					// returns.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service whatever start IDs are queued, so onDestroy runs. cancelled is
				// an instance field and starts false in each new service instance.
				stopSelf(); 
			}
		}
		
		// The cancel intent is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
