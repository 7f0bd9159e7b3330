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
 * Manage playlists, including: 
 * <ul>
 * <li>Loading / saving from/to file
 * <li>Expanding from a template
 * <li>Setting / getting the current playlist
 * <li>Setting / getting the status of the playlist manager
 * <li>Determining whether it is currently busy
 * </ul>
 * We do this in a separate task thread.
 * Events are broadcast indicating various results of these activities.
 * It is also possible to query the status of the PlaylistManager by calling its static getter method.
 * <p>
 * This service runs as a "worker" task: 
 * it completes its unit of work and shuts down as soon as an activity is complete.
 * It broadcasts completion information to interested activities or services.
 * @see Playlist
 * @see AudioService
 */

public class Audio367167_PlaylistManager extends IntentService {
	
	/**
	 * Local broadcasts stay inside this app's process; created in onCreate, so no broadcast can be
	 * sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it survives between service instances, since an IntentService stops itself once
	 * its queue is empty. Read and replaced through the static helpers.
	 */
	private static Playlist currentPlaylist;	///< the current in-memory playlist
	private static final String ACTION_BASE = "com.mivorio.alkitab.Audio367167.PlaylistManager.";

	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_ERROR = BROADCAST_BASE + "ERROR";
	
	public static final String EXTRA_BASE = "com.mivorio.alkitab.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
    public Audio367167_PlaylistManager() {
        super("Audio367167_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, playlistStore holds the saver (see savePlaylist), so it is left running to
    	// let the write finish; a loader in any other state is cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loader
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel(); // stop expander
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because onStartCommand runs on the main thread at once,
		// while onHandleIntent only sees queued intents after the current one ends. The cancel
		// intent is still passed on to super and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            	// createLoadIntent sends 0, which accepts data of any age.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	if (filename == null || "".equals(filename)) {
            		// Error: no file to load from.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Check for cancellation: have we been cancelled?
                	// if so, reset status and finish.
                	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);	
                		return;
                	}
              
                	// now broadcast the event that the playlist is available
                	// (and if it failed to load, an error message)
                	if (playlist != null) {
                		if (playlist != null) {
                			// Broadcast our status.
            				Intent bcIntent = new Intent();
            				bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The current playlist is replaced only on a successful load.
            				currentPlaylist = playlist;
            				bcIntent.putExtra(EXTRA_FILENAME, filename);
            				bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(bcIntent);
                		}
                	} else {
                    	// broadcast that we were not able to load a playlist
                    	// and why
        				Intent bcIntent = new Intent();
        				bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
        				// After a timeout it is still LOADING.
        				bcIntent.putExtra(EXTRA_STATUS, status.name());
        				bcIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(bcIntent);
                	}
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			String playlistId = null;
            	// Take a local copy of the static playlist so that a concurrent setCurrentPlaylist
            	// cannot change the template partway through expanding.
            	final Playlist template = currentPlaylist;
            	final Playlist playlist;
            	if (template != null) {
            		playlistId = template.id;
	            	// All four resource ids must be supplied. 0 is not a valid resource id, and
	            	// getStringArray throws Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns off saving even when the save flag is set.
	            	final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, template.id);
	    				playlist = null;
	    				return;
	    			} else if (template != null) {
		    			final Resources resources = getResources();
		    			if (resources != null) {
		        			expander = new Playlist.PlaylistExpander(template.id, template.title);
		        			if (expander != null) {
			        			final String[] files = resources.getStringArray(filesResId);
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			// copy the template's settings into the expander
			        			expander.creator = template.creator;
			        			expander.image = template.image;
			 	            	playlist = expander.expand(files, titles, descriptions, trackTypes).build(); 
		        			} else {
		        				playlist = null;
		        			}
		    			} else {
		    				playlist = null;
		    			}
		    		} else {
		    			playlist = null;
		    		}
	    			
	            	// Check for cancellation: have we been cancelled?
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}

	            	// now broadcast the event that new playlist is available
	            	// (and if it failed to expand, an error message)
	            	if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
	                	// Make AudioService aware that the template playlist was expanded
	                	AudioService.onPlaylistExpanded(template);
	                	
	                	if (playlist != null) {
	            			// Broadcast our status.
	        				Intent bcIntent = new Intent();
	        				bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	        				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The expanded playlist replaces the template as current, so a later
	        				// SAVE action writes the expanded version.
	        				currentPlaylist = playlist;
	        				bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				broadcastManager.sendBroadcast(bcIntent);
	                	}
    					
    					// If indicated, save the expanded playlist
    					if (saveAfterExpanding) {
    						// This sets the status to SAVING and then SAVED or ERROR_SAVING,
    						// overwriting EXPANDED.
    						savePlaylist(playlist, filename);
    					}
	            	} else {
	                	// broadcast that we were not able to expand a playlist
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError((String)null, playlistId);
	            	}
            	} else { // template not available
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String)null, (String)null);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current when this intent is handled, not when it was
            	// sent.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            	// nothing more to do: the cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from a file.
     * @param filename the name of the file to load.
     * @param maxAgeMillis amount of time after which playlist is considered stale.
     * @return the playlist that was loaded (or null if an error occurred). The caller can examine
     * status for details of the error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
    		PlaylistStatus newStatus;
    		try {
    			// The time is taken before loading, so the time spent loading does not count
    			// toward the data's age.
    			final long now = System.currentTimeMillis();
    			playlistStore.load(this, filename);
                // Returns null without changing the status. The caller then checks for
                // cancellation.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                	return playlist; // cancelled / timedout
                }
    			final long dataAgeMillis = now - playlistStore.timestamp;
    			// A maxAgeMillis of zero or less disables the age check. A negative age (timestamp
    			// in the future) counts as stale. Example: now=10,000, timestamp=4,000, max=5,000
    			// gives age 6,000, so the result is STALE.
    			if (maxAgeMillis <= 0 || (dataAgeMillis >= 0 && dataAgeMillis <= maxAgeMillis)) {
	    			playlist = playlistStore.createPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told only about fresh loads, never about stale ones.
	    			AudioService.onPlaylistLoaded(playlist);
	    			return playlist;
    			} else {
    				newStatus = PlaylistStatus.STALE;
    			}
    		} catch (FileNotFoundException e) {
    			newStatus = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			newStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		setStatus(newStatus);
    	}
		return playlist;
    }

    /**
     * Save a playlist to file.
     * @param playlist the playlist to save
     * @param filename the name of the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	} 
		setStatus(PlaylistStatus.SAVING);
		// playlistStore is reused as the saver, which is why onDestroy checks for SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
    	if (playlistStore == null) {
    		return;
    	}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast our status.
			Intent bcIntent = new Intent();
			bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);    		
    }
    
    /**
     * The status is persisted because the service instance ends after each intent; the static
     * getters read it back from any context. commit() writes synchronously, so a read right after
     * this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Persist the status in SharedPreferences
    	// so that it can be retrieved at a later time.
    	SharedPreferences settings = getSharedPreferences("com.mivorio.alkitab.Audio367167.PlaylistManager", MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor se = settings.edit();
    		if (se != null) {
        		se.putString("STATUS", status.name());
            	se.commit();
    		}
    	}
    }    
    
    private void broadcastError(String filename, String playlistId) {
		// Broadcast our status.
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcIntent);
    }

    /*----------------------------------- static helpers ---------------------------------*/

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Create an intent that can be used to load a playlist.
     * @param context the context
     * @param filename the filename to load from
     * @return the intent that can be started to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio367167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the saved data regardless of its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted status, so it works whether or not the service is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current status of the PlaylistManager.
     * @return the last persisted status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences("com.mivorio.alkitab.Audio367167.PlaylistManager", MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		// valueOf throws if the stored name is no longer an enum constant, so renaming a
    		// PlaylistStatus constant breaks values already stored.
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}   	
    	return status;
    }

	/**
	 * Both action and broadcast names start with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

}
