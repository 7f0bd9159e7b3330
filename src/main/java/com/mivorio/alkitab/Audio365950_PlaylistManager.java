/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each request records its progress as a
 * status in both a field and shared preferences, so other components can poll it through the
 * static helpers. A loaded or expanded playlist is kept in a static field and announced with a
 * local broadcast, while failures send an ERROR or PLAYLIST_NOT_LOADED broadcast carrying the
 * saved status. A CANCEL request does not wait in the queue: it flags the running loader or
 * expander from the main thread and stops the service.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365950_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist is shared with other classes through the getter and setter and
     * outlives a single service instance while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to saveStatus; error and not-loaded broadcasts read
     * their STATUS extra from here.
     */
    private volatile PlaylistStatus status;

    public Audio365950_PlaylistManager() {
        super("Audio365950_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.alkitab.Audio365950.PlaylistManager.action.LOAD", null, context, Audio365950_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or an I/O error; only the last three
     * record a status here, so the caller must check for cancellation itself.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // a positive maximum age rejects playlists saved too long ago (or in the future)
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: maxAgeMillis = 86400000 and a playlist saved 25 h earlier gives
                // age = 90000000 > maxAgeMillis, so it is STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService hears of the playlist here, before onHandleIntent publishes it as
                // the current playlist.
                playlist = this.loader.createPlaylist(this);
                this.saveStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                this.saveStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; the stored value is the enum name written
     * by saveStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.alkitab.Audio365950.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string used by this service begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.alkitab.Audio365950.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio365950_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast; only a completed save reaches SAVED and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.saveStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.saveStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.alkitab.Audio365950.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.saveStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component right afterwards
     * sees the new value.
     */
    private void saveStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.alkitab.Audio365950.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers save the error status first; each
     * call site does that on the line before.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.Audio365950.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; every broadcast below goes through this
        // manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled
        // when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.alkitab.Audio365950.PlaylistManager.action.LOAD".equals(action)) {
            this.saveStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
            // With no max-age extra, playlists older than one day count as stale.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation takes precedence over the load result, so a playlist loaded just before
            // a CANCEL is dropped and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (loaded != null) {
                if (loaded != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.alkitab.Audio365950.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before sending, so receivers that call
                    // getCurrentPlaylist see the new one.
                    Audio365950_PlaylistManager.currentPlaylist = loaded;
                    loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The STATUS extra is whatever loadPlaylist left, e.g. STALE or NOT_FOUND; when the
            // loader fails without throwing, it is still LOADING.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.alkitab.Audio365950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else {
            if ("com.mivorio.alkitab.Audio365950.PlaylistManager.action.EXPAND".equals(action)) {
                this.saveStatus(PlaylistStatus.EXPANDING);
                final Playlist current = Audio365950_PlaylistManager.currentPlaylist;
                if (current == null) {
                    this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Captured before expanding so the error broadcasts below can name the playlist;
                // the expander reuses this same id.
                final String playlistId = current.id;
                // A missing id extra reads as 0, so the caller must supply all four array
                // resources.
                final int filesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
                Playlist expanded = null;
                // Checked before any resource work, so a CANCEL that arrived earlier skips the
                // expansion entirely.
                if (this.cancelled) {
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    return;
                }
                else if (current != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the current one's id and title.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The modes carry over so expanding does not reset shuffle or repeat. The
                            // list keeps no play position, and the index is the service's.
                            this.expander.shuffleMode = current.shuffleMode;
                            this.expander.repeatMode = current.repeatMode;
                            // The four arrays are handed over in this fixed order: files, titles,
                            // descriptions, track types.
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL during expand is reported as CANCELLED_EXPANDING even if a playlist was
                // built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded == null) {
                    this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.saveStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, since the static
                // field is replaced only afterwards.
                AudioService.onPlaylistExpanded(current);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.mivorio.alkitab.Audio365950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                Audio365950_PlaylistManager.currentPlaylist = expanded;
                expandedIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                // A null file name also passes the empty check, and savePlaylist then records
                // ERROR_SAVING; saving happens only when the flag extra is true.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    this.savePlaylist(expanded, fileName);
                }
                return;
            }
            if ("com.mivorio.alkitab.Audio365950.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself and reports an error if no playlist is
                // current.
                this.saveStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio365950_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.alkitab.Audio365950.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // cancel requests are handled at once instead of waiting in the work queue
        if (intent != null && "com.mivorio.alkitab.Audio365950.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag catches a request whose loader or expander has not been created yet; the
            // other two lines stop ones already running.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Called without a start id, so the service stops even if other requests are still
            // queued.
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then takes no
        // further action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
