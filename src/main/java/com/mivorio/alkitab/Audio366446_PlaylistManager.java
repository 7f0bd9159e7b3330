/*
 * Runs playlist load, save and expand requests on the worker thread of an IntentService and
 * reports each outcome to local broadcast receivers. Progress is kept twice: in a volatile field
 * and in private SharedPreferences, so the static status queries can read it from any context. A
 * loaded or expanded playlist is kept in a static field, which save and expand then read, so
 * expand or save only work after a load or a call to setCurrentPlaylist. A CANCEL intent is caught
 * in onStartCommand before it is queued, and it flags the running loader or expander.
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

public class Audio366446_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status set; onDestroy and broadcastError read it instead of going
	 * back to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
	 * and expander while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once by a CANCEL and never reset within this service instance, so every later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	/* Helper methods */
	static Playlist getCurrentPlaylist() {
		return Audio366446_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio366446_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until setStatus has written once; the stored string must be a PlaylistStatus
	 * constant name, as setStatus writes, for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.alkitab.Audio366446.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.alkitab.Audio366446.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return "com.mivorio.alkitab.Audio366446." + "PlaylistManager.";
	}

	/* Intent creator helpers */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Sets an explicit component, so the action reaches this service only and onHandleIntent
		// matches it against the same prefix.
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio366446_PlaylistManager.class);
		result.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		result.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/* IntentService methods */
	public Audio366446_PlaylistManager() {
		super("Audio366446_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while saving, so only a load in progress
		// is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
				// With the default, maxAge is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24);
				String broadcasterAction = null;
				Intent broadcastIntent = null;

				// An empty or missing filename ends the request with ERROR_LOADING and an error
				// broadcast; no file is read.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins over any result: even a playlist that did load is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					broadcasterAction = "com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
					broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcasterAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND as set inside loadPlaylist.
					broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					broadcasterAction = "com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_LOADED";
					broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcasterAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaces the shared playlist before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist; 

					broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio366446_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist sourcePlaylist = Audio366446_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;

				final int filesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving; a null filename still lets it through, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources res = null;
					if ((sourcePlaylist != null) && ((res = getResources()) != null)) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							// Each resource id extra must name a string array resource, because
							// the defaults of 0 are passed straight to getStringArray.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.creator = sourcePlaylist.creator;
							expander.image = sourcePlaylist.image;

							// The new playlist keeps the source id and title, and copies its
							// creator and image, so receivers can match it by PLAYLIST_ID.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns because a CANCEL can reach the expander from the
				// main thread while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the shared playlist only on success; on error or cancel the
						// source playlist stays current.
						currentPlaylist = playlist; 

						broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while an earlier request is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which flags the loader and expander again.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, but its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/* Private helper methods */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// On cancel or failure the result stays null and no status is set here, so it
				// remains LOADING unless onHandleIntent changes it.
				if (loader.isCancelled() || loader.isFailed()) {
				} else {
					final long age = now - (loader.timestamp);

					// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000 ms
					// and the playlist is marked STALE and not returned; a negative age, meaning a
					// timestamp later than now, is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a CANCEL or onDestroy during the save reaches this loader,
		// and onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The STATUS extra is read from the field just set by the caller, so it names the exact
	 * failure or cancel state; filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
