/*
 * Runs playlist work on a background worker, one request at a time: loading a saved playlist,
 * expanding the current playlist from string-array resources, and saving it. The loaded or
 * expanded playlist is kept in a static field that other components read and replace through the
 * static accessors. Each step records a status both in memory and in private SharedPreferences, so
 * the static query methods can report progress from outside the service. Results go out as local
 * broadcasts. A cancel request is handled on the main thread in onStartCommand, where it flags the
 * running loader or expander while the worker is still busy.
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
 * As an IntentService, it queues start intents and hands them to onHandleIntent one after another
 * on a single worker thread, stopping itself once the queue is empty.
 */
public class Audio367158_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets callers of getPrefix append their own names under this namespace.
     */
    private static final String PREFIX =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.";
    /**
     * Name of the private preferences file in which setStatus writes the status and getStatus
     * reads it back.
     */
    private static final String PREFERENCES_NAME =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager";
    /**
     * Start actions dispatched in onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_EXPAND =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.mivorio.alkitab.Audio367158"
        + ".PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a namespace without the Audio367158 segment, so senders and receivers must
     * use these exact constants rather than building keys from PREFIX.
     */
    private static final String EXTRA_FILENAME =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds. A value of 0 or less turns off the staleness check in
     * loadPlaylist. If the extra is absent, onHandleIntent uses a one-day default.
     */
    private static final String EXTRA_CHECK_MAX_AGE =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences key whose value is the name() of a PlaylistStatus constant.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.alkitab"
        + ".PlaylistManager.extra.PLAYLIST_ID";

    public Audio367158_PlaylistManager() {
        super("Audio367158_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread is using it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so it outlives individual service instances and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request. Once true, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager
        broadcastManager;

    /**
     * Creates an intent that starts this service to
     * load a saved playlist without an age check.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(
    		Context context, String filename) {
        // The null data URI and the explicit class make this intent target this service directly.
        Intent intent = new Intent(
        		ACTION_LOAD, null, 
        		context, Audio367158_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 here disables the age check, so a saved playlist of any age is accepted.
        intent
            .putExtra(EXTRA_CHECK_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after cancellation, failure, staleness, a missing file
     * or an I/O error. Every path except cancel or failure records a status first, and the caller
     * inspects that status and the loader to choose a broadcast.
     */
    private Playlist loadPlaylist(
        String filename, long checkMaxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before load, so age is measured from when the request started rather than
                // when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without touching the status.
                // onHandleIntent then detects cancellation by checking the loader itself.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Example: with checkMaxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit, so the result is STALE and null. A timestamp later than
                // now gives a negative age, which is also treated as stale.
                long age = now - loader.timestamp;
                if (checkMaxAge > 0 && (age < 0 || age > checkMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException exception) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context in the app can query it. A missing
     * key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(
        ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null
            && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(
                    STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    public static String getPrefix() {
    	return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success records SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(
        Playlist playlist, String filename) {
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader here means onDestroy sees a save loader. That loader is left
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent =
                    new Intent();
                broadcastIntent
                    .setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent
                    .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                    EXTRA_FILENAME, filename);
                broadcastManager
                    .sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory and persisted status together. commit() writes synchronously on this
     * worker thread, so a static status query made after a broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
            getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the specific error or
     * cancel status before calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename,
        String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent
            .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(
            broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(
        ContextWrapper receiver) {
        return getStatus(receiver) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
        ContextWrapper receiver) {
        PlaylistStatus status = getStatus(receiver);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
        ContextWrapper receiver) {
        PlaylistStatus status = getStatus(receiver);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before any intent is handled, since every result path sends
        // through it. IntentService calls onCreate before delivering intents.
        broadcastManager =
            LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled when the service is destroyed,
        // unless a save is in progress. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning() || loader
                .isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null
            && (builder.isRunning() || builder
                .isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each action sets its in-progress status first, so the static
     * queries report LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long checkMaxAge = intent
                    .getLongExtra(
                        EXTRA_CHECK_MAX_AGE,
                        86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING with an
                // error broadcast.
                if (filename == null
                    || "".equals(filename)) {
                    setStatus(
                        PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(
                        filename, checkMaxAge);
                    // Cancellation is checked before the null result. A cancelled load therefore
                    // reports CANCELLED_LOADING instead of the not-loaded broadcast, even though
                    // loadPlaylist also returned null.
                    if (cancelled
                        || (loader != null && loader
                            .isCancelled())
                        || (builder != null && builder
                            .isCancelled())) {
                        setStatus(
                            PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            EXTRA_STATUS,
                            status.name());
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcastManager
                            .sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        if (playlist != null) {
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                            broadcastIntent
                                .putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                .sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the shared current playlist. If none is set, the else
                // branch reports ERROR_EXPANDING without any id.
                Playlist unexpanded = currentPlaylist;
                String unexpandedPlaylistId = null;
                Playlist expanded = null;
                if (unexpanded != null) {
                    unexpandedPlaylistId = unexpanded.id;
                    // Resource ids default to 0 when the extra is absent, and that value is passed
                    // straight to getStringArray.
                    int filesResId =
                        intent
                            .getIntExtra(EXTRA_FILES_RES_ID,
                                0);
                    int titlesResId =
                        intent
                            .getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                    int descriptionsResId =
                        intent
                            .getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                    int trackTypesResId =
                        intent
                            .getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                    String filename = intent
                        .getStringExtra(
                            EXTRA_FILENAME);
                    // Auto-save needs both the flag and a filename that is not the empty string. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean autoSave = !"".equals(filename)
                            && intent
                                .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel that arrived before expansion started ends the request here with
                    // CANCELLED_EXPANDING and the original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources resources =
                            getResources();
                        if (resources != null) {
                            builder =
                                new Playlist.PlaylistExpander(
                                    unexpanded.id,
                                    unexpanded.title);
                            if (builder != null) {
                                String[] files =
                                    resources
                                        .getStringArray(filesResId);
                                String[] titles =
                                    resources
                                        .getStringArray(titlesResId);
                                String[] descriptions =
                                    resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources
                                        .getStringArray(trackTypesResId);
                                // The expanded tracks take their folder from the unexpanded
                                // playlist.
                                builder.path =
                                    unexpanded.folder;
                                expanded =
                                    builder
                                        .expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any result that was built. The
                    // error broadcast carries the id of the playlist that was being expanded.
                    if (builder != null
                        && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            unexpandedPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and this
                        // happens before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing before broadcasting lets receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expanded;
                            broadcastIntent
                                .putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcastManager
                                .sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (autoSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                            unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is stored in currentPlaylist at the moment this intent is
                // handled, including a playlist set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this is handled by the onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel can therefore reach the loader
     * or expander that the worker is running, instead of waiting in line behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
        int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf ends the service once the worker returns. The cancel intent is still
                // passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
