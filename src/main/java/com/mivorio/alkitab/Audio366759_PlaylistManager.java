/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each result as a local broadcast named under the action prefix. setStatus records each
 * step in the volatile status field and in SharedPreferences, so the static getStatus, isLoading,
 * isSaving and isExpanding helpers can read it from other components. A loaded or expanded
 * playlist is kept in a static field that callers read through getCurrentPlaylist, and EXPAND
 * works on whatever that field holds. CANCEL is handled in onStartCommand on the main thread,
 * which flags the running job instead of waiting in the queue behind it.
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

public class Audio366759_PlaylistManager extends IntentService {

    // extra data for load action
    public static final String EXTRA_FILENAME =
            "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent sets this to 0, which lets a file of any age through; an intent without it
     * gets a one-day limit in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // extra data for expand action
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // response intent data
    public static final String EXTRA_STATUS =
            "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Used for both loading and saving; savePlaylist replaces it with a loader that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    /**
     * Static, so a playlist stays reachable after the service instance is destroyed.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Audio366759_PlaylistManager() {
        super("Audio366759_PlaylistManager");
    }

    /**
     * Used for the action and broadcast names and, without its final dot, as the SharedPreferences
     * file name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.alkitab.Audio366759.PlaylistManager.";
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();
            if (settings.contains("STATUS")) {
                statusStr = settings.getString("STATUS", statusStr);
                // Values are written only by setStatus from enum names, so valueOf finds a
                // matching constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand job may
        // end in a save.
        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit intent for this service and sets the max age to 0, so any stored file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio366759_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a save in progress is left
        // to finish.
        if ((status != PlaylistStatus.SAVING)
                && (fileStore != null)
                && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if ((filename != null)
                        && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A CANCEL seen at any point during the load discards the result.
                    // CANCELLED_LOADING then overwrites whatever status loadPlaylist set.
                    if (!cancelled
                            && ((fileStore == null) || !fileStore.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers can call
                                // getCurrentPlaylist at once.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already set the status, for example STALE for a
                            // file 25 hours old under the one-day default, or NOT_FOUND. That
                            // status goes out with this broadcast.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sourcePlaylist = null;
                String playlistId = null;
                Resources res = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                String[] files = null;
                int titlesResId = 0;
                String[] titles = null;
                int descriptionsResId = 0;
                String[] descriptions = null;
                int trackTypesResId = 0;
                String[] trackTypes = null;

                // EXPAND needs a playlist that was already loaded or set through
                // setCurrentPlaylist. Without one, the job ends with ERROR_EXPANDING.
                sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // A missing id stays 0, and getStringArray then throws
                    // Resources.NotFoundException, so the caller must supply all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename still passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before expanding is reported here, and the check below
                    // skips reporting it again.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // The expander constructor takes only the id and title, so the
                                // rest of the metadata is copied by hand.
                                expander.annotation = sourcePlaylist.annotation;
                                expander.creator = sourcePlaylist.creator;
                                expander.image = sourcePlaylist.image;

                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The order of these checks matters: a cancel already reported comes first,
                    // then a cancel during expanding, then success. Anything else is an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel seen before expanding has already been reported.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect while
     * another job is still running. The queued CANCEL then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander uses its cancel method.
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finishes without cancellation or failure and the age
     * fits. The age is the start time minus the loader's timestamp, so with a limit of 86400000 a
     * timestamp 25 hours old gives an age of 90000000, which leads to STALE and null. A timestamp
     * later than the start time also gives STALE unless maxAgeInMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                long startMillis = System.currentTimeMillis();
                fileStore.load(Audio366759_PlaylistManager.this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long ageInMillis = (startMillis - fileStore.timestamp);
                    if ((maxAgeInMillis <= 0)
                            || ((ageInMillis >= 0) && (ageInMillis <= maxAgeInMillis))) {
                        result = fileStore.createPlaylist(Audio366759_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * On success this returns early after the SAVED broadcast. Bad arguments or an IOException
     * drop through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING by now, onDestroy will not mark this loader cancelled.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(Audio366759_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and SharedPreferences are updated together. commit blocks until the value is
     * written, which is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String statusStr = null;
        SharedPreferences settings = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                statusStr = newStatus.name();
                editor.putString("STATUS", statusStr);
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS always carries the current status. The filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
