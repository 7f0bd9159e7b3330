/*
 * Loads, expands and saves playlists on a background worker, reporting each outcome through local
 * broadcasts and keeping a status name in shared preferences so that static helpers can query
 * progress without a running instance. A load reads a file through Playlist.PlaylistLoader, checks
 * its age and stores the result in the static currentPlaylist. An expand builds a new playlist
 * from four string-array resources plus metadata copied from currentPlaylist, optionally saving
 * it. A save writes currentPlaylist to a path. Cancel requests are handled on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks after each long step.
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
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so
 * load, expand and save never run concurrently within one instance.
 */
public class Audio366624_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX =
		"com.mivorio.alkitab.Audio366624.PlaylistManager.";
	
	public static final String ACTION_CANCEL =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Broadcast actions share the action prefix with an added "broadcast." segment.
	 */
	private static final String BROADCAST_ACTION_PREFIX =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_ERROR =
		com.mivorio.alkitab.Audio366624_PlaylistManager.BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		com.mivorio.alkitab.Audio366624_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		com.mivorio.alkitab.Audio366624_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		com.mivorio.alkitab.Audio366624_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		com.mivorio.alkitab.Audio366624_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Extras use a prefix without the Audio366624 segment, so receivers must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX =
		"com.mivorio.alkitab.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";	
	/**
	 * When this extra is absent, a load uses a default of 24 hours; zero or less accepts a saved
	 * playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	public static final String EXTRA_PLAYLIST_ID =
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = 
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		com.mivorio.alkitab.Audio366624_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// The action prefix without its trailing dot.
	private static final String PREFS_NAME =
		com.mivorio.alkitab.Audio366624_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores the PlaylistStatus constant name.
	 */
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which is
	 * destroyed once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	

	public Audio366624_PlaylistManager()
	{
		super("Audio366624_PlaylistManager");
	}


	/**
	 * Passes a maximum age of zero, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio366624_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filePath);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	
	/**
	 * Returns null when the loader is cancelled or fails, or when the file is missing, unreadable
	 * or too old. Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
	 * now, the age exceeds the maximum and the status becomes STALE. With a positive maximum, a
	 * timestamp later than now gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();

				// The loader is kept in a field so that onStartCommand and onDestroy can mark it
				// cancelled while this call is still running.
				playlistLoader.load(this, path);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// A non-positive maximum age accepts a saved playlist of any age.
					long ageMillisecs = now - playlistLoader.timestamp;
					if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String valueStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(valueStr);
			}
		}

		return result;
	}


	public static String getActionPrefix()
	{
		return Audio366624_PlaylistManager.ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}


	/**
	 * Rejects a null playlist or a null or empty path with ERROR_SAVING. Otherwise it replaces
	 * playlistLoader with a loader wrapping the playlist, so a cancel arriving during the write
	 * targets this loader.
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		if (playlist == null || path == null || "".equals(path))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
	
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, path);
				// The status is committed before the broadcast, so a receiver calling readStatus
				// already sees SAVED.
				setStatus(PlaylistStatus.SAVED);
	
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_FILENAME, path);
	
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	
	/**
	 * Uses commit rather than apply, so the value is written synchronously and is visible to
	 * readStatus before the next step runs.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends the current status field as EXTRA_STATUS, so callers must call setStatus first. The
	 * file path and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Reads the persisted status rather than the instance field, so these checks work from any
	 * context whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	
		return (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}

		return result;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}

		return result;
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A loader is left alone while the status is SAVING, so an in-progress write is not flagged as
	 * cancelled. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
	
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in long arithmetic.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * (long)60 * (long)60 * 1000);
	
				String path = filePath;
				if ((path != null) && (!"".equals(path)))
				{
					final Playlist playlist =
						loadPlaylist(path, maxAgeMillisecs);
	
					// Cancellation is checked after the load returns, because a cancel can arrive
					// mid-load. It takes precedence over any playlist that was produced.
					if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
	
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see it.
							currentPlaylist = playlist;
	
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						// The status here explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
				
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from a snapshot of the shared playlist. Without one, it reports
				// ERROR_EXPANDING with neither a path nor an id.
				final Playlist aggregatedPlaylist = currentPlaylist;
				if (aggregatedPlaylist != null)
				{
					final String aggregatedPlaylistId = aggregatedPlaylist.id;
		
					// Each missing resource extra yields 0. That is not a valid resource id, so
					// the matching getStringArray call would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a path that is not the empty string. A null
					// path passes the first test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filePath)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		
					final Playlist expandedPlaylist;
		
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						broadcastError(null, aggregatedPlaylist.id);
						return;
					}
					else if (aggregatedPlaylist != null)
					{
						Resources resources = getResources();
		
						if (resources != null)
						{
							playlistExpander =
								new Playlist.PlaylistExpander(aggregatedPlaylist.id, aggregatedPlaylist.title);
		
							if (playlistExpander != null)
							{
								final String[] filePaths =
									resources.getStringArray(filesResID);
								final String[] titles =
									resources.getStringArray(titlesResID);
								final String[] descriptions =
									resources.getStringArray(descriptionsResID);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResID);
		
								// The id and title go through the constructor. Copying creator,
								// image and annotation keeps the expanded playlist's metadata the
								// same as the aggregated one.
								playlistExpander.creator = aggregatedPlaylist.creator;
								playlistExpander.image = aggregatedPlaylist.image;
								playlistExpander.annotation = aggregatedPlaylist.annotation;
		
								expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
		
					// This is checked again after expanding, because a cancel from onStartCommand
					// may have flagged the expander during expand.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aggregatedPlaylistId);
						return;
					}
		
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(aggregatedPlaylist);
		
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Set before sendBroadcast is called, so currentPlaylist already
							// holds the expanded playlist at that point.
							currentPlaylist = expandedPlaylist;
		
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
		
						// Saving runs after the expanded broadcast. savePlaylist moves the status
						// on to SAVING and then to SAVED or ERROR_SAVING, so the final persisted
						// status is no longer EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, aggregatedPlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load or expand stored. If nothing is stored yet,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filePath =
					intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filePath);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// NOTE: Handled in onStartCommand().
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued. Handling CANCEL here
	 * lets it take effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (playlistLoader != null)
				{
					playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander and, unless saving, any pending or running loader.
				this.stopSelf();
			}
		}
	
		// The superclass queues the intent for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
