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
 * Loads, expands and saves playlists in the background, one request at a time.
 * The status is stored in shared preferences, so that an Activity can read it
 * when it restarts in order to restore its state.
 */
public class Audio365952_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from PREFIX, but extra keys are built from
	 * EXTRA_PREFIX, which lacks the Audio365952 part. Receivers must use the EXTRA_ constants
	 * rather than composing keys from getPrefix().
	 */
	private static final String PREFIX = "com.mivorio.alkitab.Audio365952.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.alkitab.Audio365952.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.alkitab.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The only key written to PREFS_NAME. It holds a PlaylistStatus constant name, written by
	 * setStatus.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * An intent to load a playlist, with no limit on its age.
	 * filename The name of the file, which is internal to our application.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		final Intent service = new Intent (ACTION_LOAD, null, context, Audio365952_PlaylistManager.class);
		service.putExtra (EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist. Leaving the extra out would instead apply
		// the one-day default read in onHandleIntent.
		service.putExtra (EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return service;
	}

	/**
	 * Gets the last cached status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// UNKNOWN is returned until the first setStatus has stored a value.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains (KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException for any string that is not a constant name,
			// so only setStatus should write KEY_STATUS.
			result = PlaylistStatus.valueOf (settings.getString (KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Gets the prefix for all our keys, so that the caller can look at the shared preferences directly.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Indicates whether the expanding process is running or not.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether loading, or expanding, is in progress.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the saving is in progress. 
	 * Saving is considered in progress if status == SAVING, or status == EXPANDING (because it can expand then save).
	 */
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the playlist outlives each service instance and AudioService can read it without
	 * one. Every instance shares it.
	 */
	private static Playlist currentPlaylist;

	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Used to load the playlist. Volatile, so that asynchronous cancel
	 * can take effect as soon as possible.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Used to expand the playlist. Volatile, so that asynchronous cancel
	 * can take effect as soon as possible.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Indicates if the cancel intent has been received.
	 */
	private volatile boolean cancelled;
	
	public Audio365952_PlaylistManager()
	{
		super ("Audio365952_PlaylistManager");
	}

	/**
	 * Handles a cancel request right away, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent runs queued intents one by one on a
		// worker thread. A cancel handled only in the queue would wait behind the load, expand or
		// save it is meant to stop. The volatile fields make the flags visible to the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// stopSelf ends the service. onDestroy then cancels the loader or expander as well.
			stopSelf();
		}
		
		// The cancel intent is still queued, which is why the ACTION_CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand (intent, flags, startId);
	}
    
    /**
	 * Loads, expands or saves the playlist, as the intent asks.
	 * Reports progress by setting the status.
	 */
    @Override
    protected void onHandleIntent (Intent intent)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals (action))
			{
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// If the extra is missing, files older than one day (86,400,000 ms) are reported
				// STALE.
				final long maxAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails with ERROR_LOADING; nothing is opened.
				if (filename != null && !"".equals (filename))
				{
					Playlist playlist = null;
					playlist = loadPlaylist (filename, maxAgeMilliseconds);

					// Checked after loading, because a cancel can arrive while loadPlaylist is
					// running. A cancel wins even if a playlist was built.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Indicate "done" if it was successful.
							if (playlist != null)
							{
								final Intent done = new Intent();
								done.setAction (PLAYLIST_LOADED);
								done.addCategory (Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								done.putExtra (EXTRA_FILENAME, filename);
								done.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast (done);
							}
						}
						else
						{
							final Intent done = new Intent();
							done.setAction (PLAYLIST_NOT_LOADED);
							done.addCategory (Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							done.putExtra (EXTRA_STATUS, status.name());
							done.putExtra (EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast (done);
						}
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from an earlier load. Without one, the result is
				// ERROR_EXPANDING with no playlist id.
				final Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null)
				{
					String playlistId = partialPlaylist.id;
					// All four resource ids must be supplied. getStringArray on the default 0
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra (EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off. A null filename still reads the flag,
					// and the save then ends in ERROR_SAVING.
					if (!"".equals (filename))
					{
						saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;
					// First check if canceled before expanding begins
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, partialPlaylist.id);
						return;
					}
					else
					{
						if (partialPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before expand runs, so onStartCommand and
								// onDestroy can cancel it mid-way.
								playlistExpander = new Playlist.PlaylistExpander (partialPlaylist.id, partialPlaylist.title);
								if (playlistExpander != null)
								{
									final String[] files = resources.getStringArray (filesResId);
									final String[] titles = resources.getStringArray (titlesResId);
									final String[] descriptions = resources.getStringArray (descriptionsResId);
									final String[] trackTypes = resources.getStringArray (trackTypesResId);
									
									// Copies the partial playlist's metadata so that the expanded
									// playlist keeps it.
									playlistExpander.info = partialPlaylist.info;
									playlistExpander.annotation = partialPlaylist.annotation;
									playlistExpander.creator = partialPlaylist.creator;
									
									playlist = playlistExpander.expand (files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Catch cancellation, if it came in late.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						// Let the audio service know that the playlist was expanded.
						AudioService.onPlaylistExpanded (partialPlaylist);
						// Indicate "done" if it was successful.
						if (playlist != null)
						{
							final Intent done = new Intent();
							done.setAction (PLAYLIST_EXPANDED);
							done.addCategory (Intent.CATEGORY_DEFAULT);
							// Replaces currentPlaylist with the expanded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							done.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (done);
						}
						// PLAYLIST_EXPANDED has already been sent. Status then moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist (playlist, filename);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist gives ERROR_SAVING.
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals (action))
			{
				// Done in onStartCommand
			}
		}
    }

    /**
     * Needs a non-null playlist and a non-empty filename. It sets SAVING itself because the expand
     * path calls it directly.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals (filename))
    	{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
    	}
    	else
    	{
    		setStatus (PlaylistStatus.SAVING);
 			// Replaces any loader left by a load. onDestroy leaves it running while status is
 			// SAVING.
 			playlistLoader = new Playlist.PlaylistLoader (playlist);
 			if (playlistLoader != null)
    		{
    			try
    			{
    				playlistLoader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
    				Intent done = new Intent();
    				done.setAction (PLAYLIST_SAVED);
    				done.addCategory (Intent.CATEGORY_DEFAULT);
    				done.putExtra (EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast (done);
    			}
    			catch (IOException e)
    			{
    				// Only IOException is caught. Any other exception leaves status at SAVING.
    				e.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (filename, null);
    			}
    		}
    	}
	}

	/**
     * Loads the current playlist.
     * @param filename The name of the file, which is internal to our application.
     * Cannot be null.
     * @param maxAgeMilliseconds If non-zero, and most recent update is older by
     * the given number of milliseconds, then load fails without exception,
     * and the Status is set to STALE. Zero means no max, any age is OK.
     * @return The Playlist that was loaded, or null if one could not be loaded,
     * either because it had none, because loading was cancelled, or because an error occurred.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMilliseconds)
    {
    	Playlist result = null;

 		playlistLoader = new Playlist.PlaylistLoader();
 		if (playlistLoader != null)
    	{
    		PlaylistStatus errorStatus;
    		try
    		{
    			// Time is taken before open, so the time spent opening does not count toward the
    			// age.
    			final long now = System.currentTimeMillis();

    			playlistLoader.load (this, filename);
    			
    			// If cancelled during open, this returns null and leaves status at LOADING. The
    			// caller's cancellation check reports it.
    			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
    			{
    				final long age = now - playlistLoader.timestamp;
    				// A negative age, meaning the timestamp lies in the future, also counts as
    				// stale. For example, with a limit of 86,400,000 ms, a file modified 25 hours
    				// ago has age 90,000,000 and is STALE.
    				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
    				{
    					setStatus (PlaylistStatus.STALE);
    					return null;
    				}
    				result = playlistLoader.createPlaylist (this);
    				setStatus (PlaylistStatus.FRESH);
    				
    				// Published here, before the caller stores it in currentPlaylist.
    				AudioService.onPlaylistLoaded (result);
    			}
    			return result;
    		}
    		catch (FileNotFoundException e)
    		{
    			// Must precede the IOException catch because FileNotFoundException is a subclass
    			// of IOException. Only a missing file gives NOT_FOUND.
    			errorStatus = PlaylistStatus.NOT_FOUND;
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		setStatus (errorStatus);
    	}
		
		return result;
    }

    /**
     * Get the current playlist. This method does not require PlaylistManager
     * to be instantiated, hence AudioService can access it.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
	
	/**
	 * Sets the current status, and saves it to persistent storage.
	 */
	private void setStatus (PlaylistStatus status)
	{
		// The field is set first because broadcastError reads this.status for its extra.
		this.status = status;

		final SharedPreferences settings = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
    	{
        	final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
        	{
				editor.putString (KEY_STATUS, status.name());
        		// commit writes synchronously, so getStatus sees the new value before any
        		// broadcast that follows. This runs on the worker thread.
        		editor.commit();
        	}
    	}
	}

	/**
	 * Every caller calls setStatus first, so EXTRA_STATUS carries the failure status. Filename and
	 * id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		final Intent done = new Intent();
		done.setAction (PLAYLIST_ERROR);
		done.addCategory (Intent.CATEGORY_DEFAULT);
		done.putExtra (EXTRA_STATUS, status.name());
		if (filename != null)
		{
			done.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			done.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast (done);
	}
	

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Note: there is no need to instantiate playlistLoader here because
    	// it is instantiated when a load or save is started.

		broadcastManager = LocalBroadcastManager.getInstance (this);
    }
	
    @Override
    public void onDestroy()
    {
    	// If status is not "saving", then a playlist may still
    	// be being loaded. Cancel the load.
    	if (status != PlaylistStatus.SAVING &&
    			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// The expander is also cancelled while pending, not only while expanding.
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    	{
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
}
