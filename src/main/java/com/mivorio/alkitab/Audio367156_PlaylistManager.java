/*
 * Runs playlist work on an IntentService worker thread. It loads a playlist from a file, expands
 * the current playlist from resource string arrays, and saves it, reporting each outcome through
 * local broadcasts. The last loaded or expanded playlist lives in a static field, so it outlives
 * each service instance and is what EXPAND and SAVE act on; EXPAND needs a prior LOAD or
 * setCurrentPlaylist. Every status change is also written to SharedPreferences, so the static
 * status checks can read it from any context. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which flags the running loader and expander while the worker is busy.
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

/**
 * Service that loads, expands and saves a <code>Playlist</code> in the background.
 *
 * @see Playlist
 */
public class Audio367156_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.alkitab.Audio367156.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.alkitab.PlaylistManager.extra.";
	private static final String PREF_NAME = "com.mivorio.alkitab.Audio367156.PlaylistManager";
	/**
	 * 86,400,000 ms is 24 hours; it applies only when a LOAD intent has no max-age extra, and
	 * intents from createLoadIntent always carry 0.
	 */
	private static final long DEFAULT_AGE_MILLISECS = 86400000L;

	/**
	 * Static because IntentService stops itself once its queue is empty, while the playlist must
	 * stay available to later EXPAND and SAVE intents and to getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The fields from here through cancelled are volatile because onStartCommand and onDestroy on
	 * the main thread read and write them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	
	public Audio367156_PlaylistManager()	{
		super("Audio367156_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,	String filename) {
		Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio367156_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only applies a positive
		// limit.
		i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)0);
		return i;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or IO error. Cancel and
	 * failure leave the status at LOADING, and the other cases set their own status, which the
	 * caller then puts in its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load so that age is measured from when loading began,
				// not after a slow read.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return playlist;
				}

	            // Only use files that are within the maximum age
				long age = now - playlistStore.timestamp;
				// For example, with a 24-hour limit, a file stamped 90,000,000 ms ago gives an age
				// above 86,400,000 and is STALE. A timestamp in the future gives a negative age
				// and is also rejected.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistStore.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and broadcasts
				// PLAYLIST_LOADED.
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
	 * Gets the persisted status of the PlaylistManager.
	 * 
	 * @param current The context used to read the status
	 * @return 		  The status of the <code>PlaylistManager</code>.
	 * 
	 * @see PlaylistStatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper current) {
		// Stays UNKNOWN when no status has ever been persisted under this preference file.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences state = current.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (state != null && state.contains("STATUS")) {
			result = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* package */ static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * A null playlist or an empty or null filename skips the loader and reports ERROR_SAVING with
	 * the filename. Success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
				
					setStatus(PlaylistStatus.SAVED);
	
					Intent broadcast = new Intent();
	
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	    	
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status. commit writes
		// synchronously, so a getStatus call right after sees the new value.
		this.status = status;
		// Persist the status so that getStatus() can read it from any context.

		SharedPreferences state = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The ERROR broadcast carries the current status name, which tells receivers which stage
	 * failed. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()	{
        // While the status is SAVING, the loader is not cancelled. Otherwise a running or pending
        // loader is marked CANCELLED, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && 
        		(playlistStore.isRunning() || playlistStore.isPending())) {
        	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && 
        		(playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    			// The 24-hour default is used only when the extra is absent.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_AGE_MILLISECS);
    			
    			Playlist playlist = null;
    			if (filename != null && !"".equals(filename)) {
   					playlist = loadPlaylist(filename, maxAgeMillisecs);
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
   					broadcastError(filename, null);
    				return;
    			}

    			// Checked after loading, so a cancel overrides even a successfully loaded playlist
    			// and no PLAYLIST_LOADED is sent. playlistExpander may still hold one from an
    			// earlier EXPAND in this service instance.
    			if (this.cancelled || 
    				(this.playlistStore != null && this.playlistStore.isCancelled()) ||
	    			(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
   					broadcastError(filename, null);
   					return;
    			}

    			// The status put here is whatever loadPlaylist left, such as STALE, NOT_FOUND,
    			// ERROR_LOADING, or LOADING after a loader failure.
    			if (playlist == null) {
    				Intent broadcast = new Intent();

    				broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    				broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);

    				broadcastManager.sendBroadcast(broadcast);
    			} else if (playlist != null) {
					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    				// The playlist is stored before the broadcast so that receivers calling
    				// getCurrentPlaylist see the new playlist.
    				Audio367156_PlaylistManager.currentPlaylist = playlist;
    				broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}
    		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
   				this.setStatus(PlaylistStatus.EXPANDING);
   				String playlistId = null;
   				// A local copy, so a later write to the static field does not change which
   				// playlist this pass expands.
   				Playlist currentPlaylist = Audio367156_PlaylistManager.currentPlaylist;
   				if (currentPlaylist != null) {
   					playlistId = currentPlaylist.id;

   					Playlist playlist = null;
    				
    				// Each missing resource id defaults to 0.
    				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

    				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    				// A null filename passes the empty-string test, so saving with
    				// SAVE_AFTER_EXPANDING set and no filename reaches savePlaylist, which reports
    				// ERROR_SAVING.
    				boolean save = !"".equals(filename) && 
    					intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
    				
       				if (cancelled) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       					broadcastError(null, currentPlaylist.id);
       					return;
       				} else if (currentPlaylist != null) {
           				Resources res = getResources(); 
           				if (res != null) {
        					playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
        					
            				if (playlistExpander != null) {
            					String[] files = res.getStringArray(filesResId);
            					String[] titles = res.getStringArray(titlesResId);
            					String[] descriptions = res.getStringArray(descriptionsResId);
            					String[] trackTypes = res.getStringArray(trackTypesResId);
            					// The expanded playlist keeps the source playlist's id, title and
            					// folder. Its tracks come from the four parallel arrays, and build
            					// produces a new Playlist.
            					playlistExpander.path = currentPlaylist.folder;
            					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            				}
           				}
       				}

    				// A cancel from onStartCommand during expand discards the built playlist and
    				// reports CANCELLED_EXPANDING with the source id.
    				if (playlistExpander != null && playlistExpander.isCancelled()) {
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
    				}

    				if (playlist != null) {
        				this.setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives the source playlist. The static field is then
        				// replaced with the built one before the PLAYLIST_EXPANDED broadcast.
        				AudioService.onPlaylistExpanded(currentPlaylist);

        				if (playlist != null) {
    						Intent broadcast = new Intent();

    						broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						Audio367156_PlaylistManager.currentPlaylist = playlist;
    						broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

    						broadcastManager.sendBroadcast(broadcast);
        				}
        				
    					// Optionally save the expanded playlist
        				if (save) {
       						savePlaylist(playlist, filename);
   						}
    				} else {
    	   				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    	   				broadcastError(null, playlistId);
    				}
   				} else { // if (currentPlaylist != null)
   					// Reached when no playlist was loaded or set beforehand, so the error
   					// broadcast has no id.
   					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
   					broadcastError(null, null);
   				}
    		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
    			// SAVING is set again inside savePlaylist when its inputs are valid. Otherwise
    			// savePlaylist changes it to ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(Audio367156_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME")); 
    		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
    			// Cancellation is handled in onStartCommand.
    		} 
    	}
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before super queues the intent, so it can flag work
			// that the worker is running now. The queued CANCEL later reaches onHandleIntent,
			// which does nothing with it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancel for any loader or expander
				// still running or pending.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
