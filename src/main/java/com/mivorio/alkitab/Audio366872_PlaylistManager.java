/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. loadPlaylist
 * and savePlaylist do the file work through Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander. Every status change
 * goes through setStatus into a field and into shared preferences, so the static helpers such as
 * getStatus can read progress without a service instance. The current playlist lives in a static
 * field that LOAD sets and EXPAND replaces, and that EXPAND and SAVE read, so those two need an
 * earlier LOAD or setLoadedPlaylist call. CANCEL is acted on in onStartCommand on the main thread,
 * ahead of the queued work.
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

public class Audio366872_PlaylistManager extends IntentService
{
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String CLASS_NAME = "Audio366872_PlaylistManager";
    /**
     * Preferences file that holds the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREF_NAME = "com.mivorio.alkitab.Audio366872.PlaylistManager";
    public static final String ACTION_LOAD =
                    "com.mivorio.alkitab.Audio366872.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
                    "com.mivorio.alkitab.Audio366872.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
                    "com.mivorio.alkitab.Audio366872.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.mivorio.alkitab.Audio366872.PlaylistManager.action.EXPAND";
    /**
     * Outgoing actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
                    "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast." +
                    "PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
                    "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast." +
                    "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast." +
            "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast." +
            "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
            "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio366872 segment, so getActionPrefix matches the
     * action names but not these keys.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A load intent that lacks this extra gets a one-day limit, while createLoadIntent passes 0,
     * which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
    /**
     * Ids of string-array resources read by EXPAND, each defaulting to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager;
    /**
     * loader, expander, cancelled and status are volatile because onStartCommand and onDestroy
     * write or read them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by broadcastError, by the NOT_LOADED broadcast
     * and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single intent and a single service instance within the process.
     */
    private static Playlist loadedPlaylist;
    public Audio366872_PlaylistManager ()
    {
        super(CLASS_NAME);
    }

    /**
     * The explicit intent targets this service, and the max age of 0 accepts a file of any age.
     */
    static Intent createLoadIntent (final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio366872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or failed, the file is
     * stale, missing or unreadable. Only the cancelled or failed path leaves the status unchanged.
     * The loader goes into the field so that CANCEL can reach it during the load.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so time spent reading the file does not add
                // to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    return playlist;
                }
                // A negative age means the timestamp lies in the future. For example, with a
                // one-day limit and a timestamp 90,000,000 ms old, 90,000,000 > 86,400,000, so the
                // result is STALE. A limit of 0 or below skips the check.
                final long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    // No playlist is created, so the null return leads onHandleIntent to send
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (final FileNotFoundException notFoundExc)
            {
                // FileNotFoundException is caught ahead of IOException because it is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus (final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS"))
        {
            return status;
        }
        String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
        return status;
    }

    /**
     * Returns the text that every ACTION_ constant begins with.
     */
    public static String getActionPrefix ()
    {
        return "com.mivorio.alkitab.Audio366872.PlaylistManager.";
    }

    /**
     * Installs the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setLoadedPlaylist (final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an ACTION_ERROR
     * broadcast. Otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast carrying the
     * filename, or ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist (final Playlist playlist, final String filename)
    {
        if (playlist == null || (filename == null || "".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);            
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so
     * getStatus callers see the new value once this returns.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings == null)
        {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString ("STATUS", status.name());
        editor.commit();
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed and
     * how. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError (final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist ()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component holding a ContextWrapper can poll
     * progress.
     */
    static boolean isExpanding (final ContextWrapper context)
    {
        return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Every broadcast depends on this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A loader is cancelled only when no save is running, while a pending or running expander
        // is always cancelled.
        if (!status.equals(PlaylistStatus.SAVING) &&
            loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            if (filename != null && !"".equals(filename))
            {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a CANCEL that arrives mid-load is
                // reported as CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached when nothing was cancelled but no playlist came back. The status
                    // extra is then STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                    // loader failed without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // A missing or empty filename fails at once, without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }            
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field, which the success path replaces further down.
            final Playlist loadedPlaylist = Audio366872_PlaylistManager.getLoadedPlaylist();
            Playlist expandedPlaylist = null;
            String loadedPlaylistId = null;
            if (loadedPlaylist != null)
            {
                loadedPlaylistId = loadedPlaylist.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding =
                     !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The cancelled flag stays true for the rest of this service instance, so any later
            // EXPAND it handles stops here too.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
            else if (loadedPlaylist != null)
            {   
                final Resources resources = getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                             loadedPlaylist.title);
                    if (expander != null)
                    {
                        // Each id must name a string-array resource, otherwise getStringArray
                        // throws Resources.NotFoundException, including for the default 0.
                        final String[] files =
                                      resources.getStringArray(filesResId);
                        final String[] titles =
                                      resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                      resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                      resources.getStringArray(trackTypesResId);
                        // The expander takes the image from the loaded playlist rather than from
                        // the intent.
                        expander.image = loadedPlaylist.image;
                        expandedPlaylist = expander.
                                           expand(files, titles,
                                             descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation wins over a built result, and both the cancelled and the error path
            // return before AudioService or receivers are told.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
            // AudioService is called with the playlist from before expansion, before the static
            // field is replaced.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (expandedPlaylist != null)
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Later SAVE intents and getLoadedPlaylist now see the expanded playlist.
                Audio366872_PlaylistManager.loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on the same worker thread, so the status goes from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again or overrides it with ERROR_SAVING when its input is
            // rejected.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio366872_PlaylistManager.getLoadedPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Do nothing, as the work is done in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives. A CANCEL sets the flag, stops the active
     * loader and expander, and asks the service to stop. super still queues the intent, so it
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
