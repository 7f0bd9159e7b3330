/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and records progress in a status value that
 * is kept both in memory and in private shared preferences. Callers build LOAD, EXPAND, SAVE or
 * CANCEL intents. LOAD reads a file through a Playlist.PlaylistLoader. EXPAND rebuilds the static
 * current playlist from four string-array resources through a Playlist.PlaylistExpander. SAVE
 * writes the current playlist out. CANCEL is acted on in onStartCommand, before the queue reaches
 * it. Static helpers read the stored status so that other components can ask whether work is in
 * progress.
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

public class Audio366476_PlaylistManager extends IntentService {
    /**
     * Assigns the blank static finals declared further down; Java allows assignment by simple name
     * before the declaration. Action and broadcast names use the getActionPrefix value, while
     * extra keys use the shorter local prefix, so a key must be looked up through these constants
     * rather than rebuilt by hand.
     */
    static
    {
    	String extraPrefix = "com.mivorio.alkitab.PlaylistManager.";
    	
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
        ACTION_LOAD = getActionPrefix() + "action.LOAD";
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        ACTION_SAVE = getActionPrefix() + "action.SAVE";
        BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
        EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
        EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
        EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = extraPrefix + "extra.STATUS";
        // The action prefix without its trailing dot, giving
        // "com.mivorio.alkitab.Audio366476.PlaylistManager".
        PREFS_FILE_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
        PREF_STATUS = "STATUS";
    }

    /**
     * The simple class name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio366476_PlaylistManager() {
        super(Audio366476_PlaylistManager.class.getSimpleName());
    }

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy on the main thread reads it while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker during LOAD and EXPAND;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and setCurrentPlaylist lets other code seed it before an EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_CANCEL;
    
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    
    static final String BROADCAST_PLAYLIST_LOADED;
    static final String BROADCAST_PLAYLIST_NOT_LOADED;
    static final String BROADCAST_PLAYLIST_EXPANDED;
    static final String BROADCAST_PLAYLIST_SAVED;
    static final String BROADCAST_ERROR;
    
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    
    private static final String EXTRA_PLAYLIST_ID;
    
    private static final String PREFS_FILE_NAME;   
    static final String PREF_STATUS;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;    
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.alkitab.Audio366476.PlaylistManager.";
    }
    
    /**
     * Works with no running service, because the value comes from preferences that setStatus
     * writes. If the key is absent it returns UNKNOWN; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ( preferences != null && preferences.contains(PREF_STATUS)) {
            String value = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Puts a max age of 0 so that onHandleIntent skips the freshness check in load, rather than
     * falling back to the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio366476_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;    
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the status the caller has just set, so every caller calls setStatus before this; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,  status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);        
    }

    /**
     * Updates the in-memory field and the preference together; commit writes synchronously, so a
     * readStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
        		.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is already running instead of waiting behind it. It marks the loader cancelled and
     * calls cancel on the expander; the worker checks both after its load or expand returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Super still queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);    
    }

    /**
     * Skips the loader while status is SAVING, because save reuses the loader field for writing
     * and that write is left to finish. Pending or running expanders are always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillisecs;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age extra.
            long millis = 24 * 60 * 60 * 1000; // 24 hours
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    millis);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = load(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel wins even if load
                // returned a playlist.
                if (cancelled  || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist becomes current before listeners hear of it, so a
                        // receiver calling getCurrentPlaylist gets this one.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached after STALE, NOT_FOUND or ERROR_LOADING, or when the loader reported
                    // failure; the status extra carries whichever value load left.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist;
            // without one it reports ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                		EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, which is not equal to "", so the flag can still
                // be true; save then rejects the null name and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                            		.getStringArray(trackTypesResId);
                            this.expander.creator = playlist.creator;
                            this.expander.image = playlist.image;
                            this.expander.annotation = playlist.annotation;
                            this.expander.info = playlist.info;
                            // Resource ids that are absent default to 0 and are passed to
                            // getStringArray as they are; the expander also takes creator, image,
                            // annotation and info from the source playlist.
                            newPlaylist = this.expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                if (this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist here, before currentPlaylist is
                    // replaced with the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        save(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current at this moment; save sets SAVING again and
            // reports an error if there is none.
            setStatus(PlaylistStatus.SAVING);
            save(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }

    }

    /**
     * Sets the loader field, which lets onStartCommand and onDestroy cancel it. It returns a
     * playlist only when loading succeeds and the data is fresh enough; every other case returns
     * null with a status already recorded.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The time is taken before load, so the age is measured from when the request
                    // started. For example, a timestamp 90,000,000 ms earlier against a limit of
                    // 86,400,000 is STALE.
                    long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    // A maximum of 0 or less turns the check off; a negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field used for cancellation. Success
     * returns early after broadcasting SAVED; a null playlist, a null or empty filename and an
     * IOException all fall through to the error path.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The shared failure path; with no playlist or name the broadcast may carry no filename.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
