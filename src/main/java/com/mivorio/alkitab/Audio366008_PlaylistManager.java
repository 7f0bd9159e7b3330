/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current status is kept both in a field and in
 * private shared preferences, so other components can query it through the static helpers without
 * reaching the service. A loaded or expanded playlist is stored in the static currentPlaylist,
 * which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come first. A CANCEL
 * intent is seen in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after loading or expanding.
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

public class Audio366008_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never reset within this service instance, so later LOAD and
	 * EXPAND intents on the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving, so a cancel or onDestroy can reach whichever
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents.
	 */
	private static Playlist currentPlaylist;

	public Audio366008_PlaylistManager() {
		super("Audio366008_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for the given file. A max age of zero turns off the staleness check in
	 * loadPlaylist, so the saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent("com.mivorio.alkitab.Audio366008.PlaylistManager.action.LOAD", null, c, Audio366008_PlaylistManager.class);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}

	/**
	 * Returns the built playlist with status FRESH, or null when the file is stale, missing or
	 * unreadable; on a cancelled or failed loader it returns null and leaves the status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader  = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 and a timestamp two days back give an age of 172800000,
				// which is over the limit, so STALE; a timestamp later than now gives a negative
				// age and is also STALE. With maxAge 0 neither test runs.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                // The audio service hears of the playlist before the PLAYLIST_LOADED broadcast
                // goes out from onHandleIntent.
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
	 * Reads the persisted status, so any component with a context can check it whether or not the
	 * service is running; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.alkitab.Audio366008.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.alkitab.Audio366008.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// SAVING is written before the write starts, so onDestroy leaves this loader running.
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
    	}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.alkitab.Audio366008.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Error broadcasts always carry the current status name; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a loader or expander that is still working, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The same loader field holds the saver during SAVING, which the check above leaves
			// untouched.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.mivorio.alkitab.Audio366008.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fname = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies zero.
			final long maxAge = intent.getLongExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fname == null || "".equals(fname)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fname, null);
				return;
			}
			Playlist playlist = loadPlaylist(fname, maxAge);
			// A cancel that arrived during the load wins over the result: even a loaded playlist
			// is discarded and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fname, null);
			} else if (playlist != null){
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fname);
					i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				// Reached for stale, missing, unreadable or failed loads; the status extra tells
				// receivers which.
				Intent i = new Intent();
				i.setAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fname);
				broadcaster.sendBroadcast(i);
			}
		} else if ("com.mivorio.alkitab.Audio366008.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist of the last successful LOAD or EXPAND, or one set
			// through setCurrentPlaylist.
			final Playlist original = currentPlaylist;
			String playlistId;
			Playlist playlist;
			if (original == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			playlistId = original.id;
			final int filesArrayResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fname = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
			boolean savePlaylist = false;
			// A null name still reads the flag; savePlaylist then reports ERROR_SAVING for it.
			if (!"".equals(fname)) {
				savePlaylist = intent.getBooleanExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			} else if (original != null) {
			    Resources res = this.getResources();
				String[] files;
				String[] titles;
				String[] descriptions;
		        String[] trackTypes;
		        if (res != null) {
		        	this.expander = new Playlist.PlaylistExpander(original.id, original.title);
		        	if (this.expander != null) {
				        // The four arrays come from resource ids passed in the intent and go to
				        // the expander together, after the original annotation, creator and image
				        // are copied onto it.
				        files = res.getStringArray(filesArrayResId);
				        titles = res.getStringArray(titlesArrayResId);
				        descriptions = res.getStringArray(descriptionsArrayResId);
				        trackTypes = res.getStringArray(trackTypesArrayResId);
				        this.expander.annotation = original.annotation;
				        this.expander.creator = original.creator;
				        this.expander.image = original.image;
				        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		        	} else {
		        		playlist = null;
		        	}
		        } else {
		        	playlist = null;
		        }
			} else playlist = null;
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// Passes the playlist as it was before expansion; currentPlaylist is replaced only
				// below.
				AudioService.onPlaylistExpanded(original);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(i);
				}
				// Saving runs in the same worker call, after the EXPANDED broadcast, and writes
				// the expanded playlist.
				if (savePlaylist)
					this.savePlaylist(playlist, fname);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.alkitab.Audio366008.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set before savePlaylist checks its inputs, so with no current playlist the
			// status reads SAVING briefly before ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.alkitab.Audio366008.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before super queues the intent, so a cancel
			// reaches a loader or expander that is still working instead of waiting behind it.
			if ("com.mivorio.alkitab.Audio366008.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
