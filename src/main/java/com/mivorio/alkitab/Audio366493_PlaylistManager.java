/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests as soon as they arrive on the main thread. Each step writes its
 * PlaylistStatus both to a field and to a private preferences file, so other components can poll
 * it through getStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts. A
 * successful load or expand also replaces the static current playlist. Expand and save both work
 * from that current playlist, so a load or setCurrentPlaylist has to come before them.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio366493_PlaylistManager extends IntentService{

	/**
	 * Read by broadcastError and onDestroy, and kept equal to the last value written to
	 * preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
	 * volatile; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds whichever loader did the last load or save, so a cancel or onDestroy can mark it
	 * cancelled while it is still running.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio366493_PlaylistManager() {
	    super("Audio366493_PlaylistManager");
	  }
	
	
	/**
	 * The max age of 0 written here turns off the staleness check in loadPlaylist, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
	      Intent intent = new Intent(LOAD_ACTION, null,
	    		  packageContext, Audio366493_PlaylistManager.class);
	      intent.putExtra(FILENAME_EXTRA, filename);
	      intent.putExtra(MAX_AGE_EXTRA, 0L);
	      return intent;
	  }
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel can arrive while loadPlaylist is running, so this checks the
					// service flag and both workers before reporting, and a cancelled load is sent
					// as an error even if a playlist came back.
					if (this.cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
							return;
						} else {
							// Carries whichever status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why no playlist came back.
							broadcastPlaylistNotLoaded(filename, status);
						}
					}
				} else {	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
					
				Playlist playlist = null;
				Playlist current = currentPlaylist;

				if (current != null) {
					
					final String playlistId = current.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename still passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// A cancel handled before this point stops the expand before any resources are
					// read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
								if (playlistExpander != null) {
									// The four resource arrays are passed together to expand,
									// which combines them into the new track list.
									String[] strFilenames = resources.getStringArray(filesResId);
									String[] strTitles = resources.getStringArray(titlesResId);
									String[] strDescriptions = resources.getStringArray(descriptionsResId);
									String[] strTrackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.creator = current.creator;
									playlistExpander.annotation = current.annotation;
									playlistExpander.image = current.image;
									playlistExpander.info = current.info;
									
									// The expander copies the id and title from the current
									// playlist, and the four lines above copy creator, annotation,
									// image and info, so the expanded playlist keeps the
									// original's metadata.
									playlist = playlistExpander.expand(strFilenames, strTitles, strDescriptions, strTrackTypes).build();
								}
							}
						}
					}
						
					// also reached after a cancel, in which case no expanded playlist exists
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(current);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (SAVE_ACTION.equals(action)) {
				
				// Saves currentPlaylist as it stands; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);
				
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService calls this on the main thread before it queues the intent, so a cancel takes
	 * effect here while an earlier request may still be running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				// Marks the loader cancelled and tells the expander to cancel, so the worker
				// thread sees the cancel at its next isCancelled check.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// The cancel intent is still handed to super, which queues it, and onHandleIntent
				// then does nothing for it.
				stopSelf();
			}
		}

	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	 
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Ends with a dot; with it removed, "com.mivorio.alkitab.Audio366493.PlaylistManager" names
	 * the status preferences file.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.alkitab.Audio366493.PlaylistManager.";
	}
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file. Each case except
	 * cancelled or failed sets its own status first. On success it sets FRESH and tells
	 * AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try 
			{
				long startTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// The age is taken from the time before loading began. For example, with
					// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the age passes the
					// limit and the file counts as STALE.
					long playlistAge = startTime - playlistFile.timestamp;

					// A negative age means the file's timestamp is later than the start time, and
					// that is treated as stale too. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistFile.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Success ends in an early return after the SAVED broadcast. Every other path, including a
	 * null playlist, an empty filename or an IOException, falls through to the ERROR_SAVING report
	 * at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 

		// setStatus has to run before broadcastError, because the broadcast reads the status
		// field.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the status that any instance wrote last, and UNKNOWN if none was ever written. The
	 * preferences file name is the action prefix with its trailing dot removed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf would throw on a name that is not a PlaylistStatus constant; the only
				// writer here is setStatus, which stores status.name().
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio366493_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, because an expand request can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio366493_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio366493_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private static final String LOAD_ACTION = "com.mivorio.alkitab.Audio366493.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.alkitab.Audio366493.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.alkitab.Audio366493.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.alkitab.Audio366493.PlaylistManager.action.CANCEL";

	/**
	 * The extra keys use a different prefix from the action strings, so receivers must match these
	 * exact strings.
	 */
	private static final String FILENAME_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Updates the shared playlist before sending, so a receiver that calls getCurrentPlaylist gets
	 * the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist currentPlaylist) {
		Audio366493_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
        Intent localIntent =
                new Intent();

        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(FILENAME_EXTRA, filename);
        localIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist != null ? currentPlaylist.id : null);
        
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist currentPlaylist) {
		Audio366493_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
        Intent localIntent =
                new Intent();

        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist != null ? currentPlaylist.id : null);
        
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent localIntent =
                new Intent();

        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(FILENAME_EXTRA, filename);
        
        broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Always includes the current status name. The filename and playlist id are added only when
	 * they are non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent localIntent =
                new Intent();

        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
        	localIntent.putExtra(FILENAME_EXTRA, filename);
        }
        
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Unlike broadcastError, this always puts the filename, even when it is null.
	 */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent localIntent =
                new Intent();

        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra(STATUS_EXTRA, status.name());
        
        localIntent.putExtra(FILENAME_EXTRA, filename);
        
        broadcastManager.sendBroadcast(localIntent);

	}
	
}
