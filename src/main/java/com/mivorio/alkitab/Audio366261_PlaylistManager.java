/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers such as isLoading can
 * check progress from any component that has a ContextWrapper. The resulting playlist is kept in a
 * static field: LOAD and EXPAND replace it, EXPAND uses it as the seed, and SAVE writes it out.
 * AudioService is notified after a load and after an expansion. A CANCEL intent is handled in
 * onStartCommand on the main thread, which is why the loader, expander and flag fields are
 * volatile.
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

public class Audio366261_PlaylistManager extends IntentService {

	/**
	 * Names with "broadcast" are sent to listeners, while LOAD, EXPAND, SAVE and CANCEL are the
	 * requests this service accepts.
	 */
	public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.ERROR";
	public static final String LOAD_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.mivorio.alkitab.Audio366261.PlaylistManager.action.CANCEL";
	public static final String FILENAME_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.alkitab.Audio366261.PlaylistManager";
	public static final String LAST_STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio366261_PlaylistManager() {
		super("Audio366261_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.alkitab.Audio366261.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio366261_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 lets loadPlaylist accept a saved playlist of any age, unlike the default
		// applied when the extra is absent.
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, since an expand request may end with a save.
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio366261_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is young enough. Otherwise it returns null, and the status tells why: STALE, NOT_FOUND or
	 * ERROR_LOADING. A failed or cancelled load without an exception leaves the caller's LOADING
	 * status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					// With a 24-hour limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the
					// age is over the limit, so the result is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					final long playlistAge = currentTimeMillisecs - this.playlistStore.timestamp;
					// A non-positive max age accepts a saved playlist of any age
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends this.status, so every caller sets the failure status before calling it.
	 */
	private void broadcastError(final String loadFilename, final String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(ERROR_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(STATUS_EXTRA, this.status.name());
		if (loadFilename != null) {
			statusIntent.putExtra(FILENAME_EXTRA, loadFilename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(statusIntent);
	}

	private void setStatus(final PlaylistStatus newStatus) {

		this.status = newStatus;

		// commit writes to disk synchronously, so the status is stored before the broadcast that
		// follows it.
		final SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(LAST_STATUS_PREFERENCE_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN if no status was ever stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = ctxWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(LAST_STATUS_PREFERENCE_KEY)) {
			final String statusString = statusPrefs.getString(LAST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the write and goes straight to
	 * ERROR_SAVING. An IOException from the loader takes the same path. Only success returns early
	 * with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent statusIntent = new Intent();
				statusIntent.setAction(PLAYLIST_SAVED_ACTION);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(statusIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is left alone so the write is not marked cancelled. A
		// pending or running load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
				&& (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
				// The default of 86,400,000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000);
				if (loadFilename != null && !"".equals(loadFilename)) {
					final Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);
					// Cancellation takes priority over a result, so a CANCEL that arrives after
					// loading finished still discards the playlist and leaves currentPlaylist
					// unchanged.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(PLAYLIST_LOADED_ACTION);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only after AudioService.onPlaylistLoaded has already seen the
							// playlist inside loadPlaylist.
							currentPlaylist = playlist;
							statusIntent.putExtra(FILENAME_EXTRA, loadFilename);
							statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(statusIntent);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It stays
						// LOADING when the loader failed without throwing.
						final Intent statusIntent = new Intent();
						statusIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(STATUS_EXTRA, this.status.name());
						statusIntent.putExtra(FILENAME_EXTRA, loadFilename);
						broadcaster.sendBroadcast(statusIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// seed partway through expansion.
				final Playlist seedPlaylist = currentPlaylist;
				String seedPlaylistId = null;
				if (seedPlaylist != null) {
					seedPlaylistId = seedPlaylist.id;
					// A missing resource id defaults to 0, which Resources.getStringArray rejects
					// by throwing Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes its id and title from the seed, and the lines
							// below copy over the seed's annotation, image, creator and info.
							this.expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if (this.expander != null) {
								final String[] filesList = resources.getStringArray(filesResourceId);
								final String[] titlesList = resources.getStringArray(titlesResourceId);
								final String[] descriptionsList = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypesList = resources.getStringArray(trackTypesResourceId);
								this.expander.annotation = seedPlaylist.annotation;
								this.expander.image = seedPlaylist.image;
								this.expander.creator = seedPlaylist.creator;
								this.expander.info = seedPlaylist.info;
								newPlaylist = this.expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
					// A cancel that reached the expander during expand discards whatever it built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the seed playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(seedPlaylist);
						if (newPlaylist != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							statusIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcaster.sendBroadcast(statusIntent);
						}
						// Saving happens only after the EXPANDED broadcast, and its outcome is
						// reported separately as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid, so this call
				// makes SAVING visible even for a request that fails at once.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, whereas
		// onHandleIntent waits behind the running job. Handling cancel here is what lets it reach
		// a load or expand in progress. super.onStartCommand still queues the CANCEL intent, and
		// onHandleIntent then ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
