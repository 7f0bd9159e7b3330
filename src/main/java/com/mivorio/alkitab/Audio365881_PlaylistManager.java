/*
 * A background service that loads, expands and saves one shared playlist, taking one request at a
 * time on the IntentService worker thread. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll it through readStatus and the static
 * is-checks without binding to the service. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved or error. The static currentPlaylist links the steps, since EXPAND and
 * SAVE work on whatever LOAD or setCurrentPlaylist left there. CANCEL is caught in onStartCommand
 * on the main thread, so it can act while a job is running.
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

public class Audio365881_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.mivorio.alkitab.Audio365881.PlaylistManager.";
	}

	// Local status
	private volatile boolean cancelled; // remember the fact that user requested cancel even if we haven't created the loader or expander
	/**
	 * Loader and expander are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last persisted status; error and not-loaded broadcasts copy its name into their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; it is replaced after every successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio365881_PlaylistManager() {
		super("Audio365881_PlaylistManager");
	}

	// Create LOAD request
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.alkitab.Audio365881.PlaylistManager.action.LOAD", null, context,
				Audio365881_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
		// here accepts a saved playlist of any age.
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long expirationMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null; // Cancelled or error
				}
				// Age is measured from loader.timestamp to the time taken just before loading.
				// With expiration 86400000 and age 3600000 the playlist is FRESH. A negative age,
				// a timestamp later than now, counts as STALE unless expiration is 0 or less.
				final long ageMillisecs = now - loader.timestamp;
				if (expirationMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= expirationMillisecs)) {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.alkitab.Audio365881.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for text that is not a constant name;
				// setStatus only ever writes name(), so stored values round-trip.
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify receivers of saved playlist
				Intent intent = new Intent();
				intent.setAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected arguments and after an IOException; a successful save returns
		// early with SAVED and a PLAYLIST_SAVED broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.mivorio.alkitab.Audio365881.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus from another component right
				// afterwards already sees the new status.
				spe.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify receivers
		Intent intent = new Intent();
		intent.setAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left untouched; otherwise a pending or running
		// loader is marked CANCELLED, and an active expander is cancelled as well.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.alkitab.Audio365881.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check takes precedence over the load result, so even a playlist
					// that did load is reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify receivers of loaded playlist
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// calling getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.mivorio.alkitab.Audio365881.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent
							.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
					// A save after expansion is made only when the extra asks for it and the
					// filename is not empty.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
							"com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist newPlaylist = null;
					// A cancel that arrived before the expander existed is caught here through the
					// flag alone.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								// The four resource arrays are passed to expand together as
								// parallel lists of files, titles, descriptions and track types.
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expanded playlist inherits creator, annotation, image and
								// info from the current one; only the id and title go through the
								// constructor.
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.info = playlist.info;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins even if expand returned a playlist, and
					// currentPlaylist then stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							// Notify receivers of expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.alkitab.Audio365881.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, so both entry points record the same
				// status.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one at a time, so a queued
			// cancel would only arrive after the running load or expand had finished. The flag
			// covers the case where neither loader nor expander has been created yet.
			if ("com.mivorio.alkitab.Audio365881.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed on and queued, but onHandleIntent has no CANCEL branch, so it
		// does nothing more there.
		return super.onStartCommand(intent, flags, startId);
	}
}
