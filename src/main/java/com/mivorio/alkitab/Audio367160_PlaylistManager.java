/*
 * Runs playlist load, expand and save requests one at a time on a background thread, reports each
 * outcome as a local broadcast, and saves a status name in a private SharedPreferences file so
 * that other components can read it through the static status helpers. Load reads a file and may
 * reject it as stale. Expand builds a larger playlist from four string-array resources, starting
 * from the shared static currentPlaylist. Save writes currentPlaylist to a file. A load or expand
 * that succeeds replaces currentPlaylist before its broadcast goes out. Cancel commands are
 * handled in onStartCommand on the calling thread, so they can reach a loader or expander that is
 * already running.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.alkitab.PlaylistStatus.*;

/**
 * Background playlist management
 */
public class Audio367160_PlaylistManager extends IntentService
{
    /**
     * PREFIX ends with a dot, and setStatus and getStatus cut that last character off to name the
     * preferences file, so both must build the name the same way.
     */
    public static final String PREFIX = "com.mivorio.alkitab.Audio367160.PlaylistManager.";

    // COMMANDS
    public static final String LOAD_PLAYLIST = PREFIX + "action.LOAD";
    /**
     * EXPAND works on the current static playlist instead of a file, and CANCEL is acted on in
     * onStartCommand rather than in onHandleIntent.
     */
    public static final String EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    public static final String SAVE_PLAYLIST = PREFIX + "action.SAVE";
    public static final String CANCEL_PLAYLIST = PREFIX + "action.CANCEL";

    // Broadcast action
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process get it.
     */
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // Extra params used with intents
    public static final String EXTRA_PREFIX = "com.mivorio.alkitab.PlaylistManager.";
    /**
     * Extra keys are built from EXTRA_PREFIX, not PREFIX, so senders must use these constants and
     * not build the keys from PREFIX.
     */
    public static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long. When it is missing, onHandleIntent falls back to one day, while
     * createLoadIntent always puts 0, which turns off the staleness check.
     */
    public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The four resource-id extras are read with a default of 0, which is not a valid resource id,
     * so an expand request must supply all four.
     */
    public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when the filename extra is not an empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String NAME = "Audio367160_PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by a cancel command, and checked after a load and before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast copy
     * its name into PARAM_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance inside the process and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix()
    {
        return PREFIX;
    }

    public Audio367160_PlaylistManager()
    {
        super(NAME);
    }

    /**
     * Max age 0 means loadPlaylist accepts the file whatever its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio367160_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is missing or unreadable, or
     * when it is stale; status records which of these happened. Example: with maxAgeMilliSec of
     * 86400000 and a timestamp 90000000 ms old, age is greater than the limit, so the status is
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            Playlist result = null;
            try
            {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if(playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    // cancelled or failed: no playlist to build
                }
                else
                {
                    final long age = now - playlistLoader.timestamp;

                    // the playlist is stale when it is older than maxAgeMilliSec
                    if(maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec))
                    {
                        setStatus(STALE);
                    }
                    else
                    {
                        // Only this fresh path builds a playlist and tells AudioService about it.
                        result = playlistLoader.createPlaylist(this);
                        setStatus(FRESH);

                        // update also playlist at AudioService...
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // The caller then sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
                setStatus(NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }

            return result;
        }

        return null;
    }

    /**
     * Reads the status that setStatus saved, and returns UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name())) : UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio367160_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns at once. Any other path, including a null playlist
     * or a null or empty filename, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(SAVING);
            // Replaces any loader left from an earlier load, so onDestroy and cancel act on this
            // saver.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);

                    final Intent action = new Intent();
                    action.setAction(PLAYLIST_SAVED);
                    action.addCategory(Intent.CATEGORY_DEFAULT);
                    action.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(action);

                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, which is acceptable
     * because every caller runs inside onHandleIntent on the worker thread.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set status first, because its name is what tells receivers which kind of failure
     * happened.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent action = new Intent();
        action.setAction(PLAYLIST_ERROR);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(PARAM_STATUS, status.name());
        if(filename != null)
        {
            action.putExtra(PARAM_FILENAME, filename);
        }
        if(playlistId != null)
        {
            action.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(action);
    }

    /**
     * An expand also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every outcome is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while SAVING, so a save in progress can finish; the cancelled
        // state is set directly on the loader.
        if(status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Service workhorse. This will run in a separate Thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(LOAD_PLAYLIST.equals(action))
            {
                // Set before the filename check, so a request with no filename moves from LOADING
                // to ERROR_LOADING.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the cancel flag as well as both workers, including an expander left
                    // from an earlier expand in this same instance.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist that was not cancelled leaves status as NOT_FOUND, STALE
                        // or ERROR_LOADING, or as LOADING when the loader reported failure without
                        // throwing.
                        if(playlist == null)
                        {
                            final Intent rsp = new Intent();
                            rsp.setAction(PLAYLIST_NOT_LOADED);
                            rsp.addCategory(Intent.CATEGORY_DEFAULT);
                            rsp.putExtra(PARAM_STATUS, status.name());
                            rsp.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(rsp);
                        }
                        else
                        {
                            sendLoadedBroadcast(filename, playlist);
                        }
                    }
                }
            }
            else if(EXPAND_PLAYLIST.equals(action))
            {
                setStatus(EXPANDING);

                // Expanding needs a current playlist, set by an earlier load, an earlier expand or
                // setCurrentPlaylist.
                Playlist srcPlaylist = getCurrentPlaylist();
                if(srcPlaylist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = srcPlaylist.id;
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(PARAM_FILENAME);
                    // "".equals(null) is false, so a missing filename with the flag set still asks
                    // for a save; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if(cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else if(srcPlaylist != null)
                    {
                        final Resources res = getResources();
                        if(res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if(playlistExpander != null)
                            {
                                // The four arrays are passed to the expander side by side, one
                                // entry per track.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel command that arrives during expand calls cancel() on this expander,
                    // and that is caught here.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(playlist != null)
                    {
                        setStatus(EXPANDED);

                        // inform AudioService
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        sendExpandedBroadcast(playlist);

                        // The expanded playlist is saved, so status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if(SAVE_PLAYLIST.equals(action))
            {
                setStatus(SAVING);

                // Saves whatever playlist is current at the time this request is handled.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    private void sendExpandedBroadcast(final Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent rsp = new Intent();
            rsp.setAction(PLAYLIST_EXPANDED);
            rsp.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            rsp.putExtra(PARAM_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(rsp);
        }
    }

    private void sendLoadedBroadcast(final String filename, final Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent rsp = new Intent();
            rsp.setAction(PLAYLIST_LOADED);
            rsp.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in sendExpandedBroadcast.
            currentPlaylist = playlist;
            rsp.putExtra(PARAM_FILENAME, filename);
            rsp.putExtra(PARAM_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(rsp);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that is
     * already running. The cancel intent is still passed to super and queued, but onHandleIntent
     * has no branch for it and does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
