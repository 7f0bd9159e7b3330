/*
 * Runs playlist jobs on a background worker: it loads a saved playlist from a file, expands the
 * current playlist with track lists from string-array resources, and saves the current playlist to
 * a file. Callers send action intents, and createLoadIntent builds the LOAD one. onHandleIntent
 * handles them one at a time, while onStartCommand catches CANCEL on the calling thread and flags
 * the running loader or expander. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field for getCurrentPlaylist. Each status is written to private
 * shared preferences, so the static getStatus helpers can read progress from other components.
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
 * IntentService queues intents and passes them to onHandleIntent one by one on a single worker
 * thread, then stops itself once the queue is empty.
 */
public class Audio366421_PlaylistManager
       extends IntentService
{
  /**
   * Shared by every instance and replaced only after a successful load or expand, or through
   * setCurrentPlaylist; EXPAND and SAVE work on whatever it holds.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy set its state on the main thread while
   * onHandleIntent may be using it on the worker thread; savePlaylist also puts its saving loader
   * in this field.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set it stays set for the life of this instance; LOAD and EXPAND both check it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last value passed to setStatus; broadcasts read it to fill the STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio366421_PlaylistManager()
  {
    super("Audio366421_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.alkitab.Audio366421.PlaylistManager.action.LOAD", null, paramContext, Audio366421_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 makes loadPlaylist accept the file however old it is.
    localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    // Falls back to UNKNOWN when no status has been stored yet.
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.alkitab.Audio366421.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf needs an exact constant name; setStatus stores only name() values, so the round
      // trip holds.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving, so both helpers report true
    // during an expand.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  public static String getPackagePrefix()
  {
    // Action and broadcast names begin with this prefix; the extra keys use a shorter prefix
    // without the Audio366421 segment, so callers must copy those keys exactly.
    return "com.mivorio.alkitab.Audio366421.PlaylistManager.";
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.alkitab.Audio366421.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
        // When the extra is missing the default is 86,400,000 ms, which is 24 × 60 × 60 × 1000,
        // one day; createLoadIntent passes 0 instead.
        long maxAge = paramIntent.getLongExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // An empty or absent filename fails at once, before any loader is created.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked after the load returns, because CANCEL arrives on the main
        // thread while loading runs; this path wins even when a playlist was read.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The static field is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          // The STATUS extra tells receivers why: loadPlaylist leaves STALE, NOT_FOUND or
          // ERROR_LOADING, or LOADING when the loader was cancelled or failed without throwing.
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current static playlist; with none loaded it goes straight to
        // ERROR_EXPANDING with no playlist id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // All four resource ids default to 0, which names no resource, so getStringArray would
          // throw Resources.NotFoundException; callers must supply every one.
          int filesResId = paramIntent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Only an empty filename turns saving off; a null one passes this test, and savePlaylist
          // later rejects it and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            if (paramIntent.getBooleanExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
              saveAfterExpanding = true;
            }
          }
          Playlist expandedPlaylist;
          // Checked before any resource is read, so a CANCEL that arrived earlier skips the work
          // entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the source's creator, image and annotation; id and
                // title go in through the constructor.
                this.expander.creator = sourcePlaylist.creator;
                this.expander.image = sourcePlaylist.image;
                this.expander.annotation = sourcePlaylist.annotation;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // cancel() from the main thread can stop expansion midway; this check after build
          // discards such a partial result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // As with loading, the static field is updated before the broadcast goes out.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving runs on the same worker after the EXPANDED broadcast, moving status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Lets other components install a playlist directly, so a later SAVE or EXPAND works on it,
   * without any broadcast being sent.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is taken before the read, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // a non-positive max age accepts a playlist of any age
          long age = now - this.loader.timestamp;
          // With maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age is 3,600,000 and
          // the playlist is FRESH; an age of 90,000,000 gives STALE; a timestamp later than now
          // gives a negative age, which is STALE unless maxAge is 0 or less.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // Every path that does not return after a successful save falls through to ERROR_SAVING and an
    // error broadcast carrying the filename.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save reuses the loader field; onDestroy skips cancelling the loader while status is
      // SAVING, so this write is not marked cancelled.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // The field feeds this instance's broadcasts, while the stored preference lets the static
    // getters read the same value from outside.
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.alkitab.Audio366421.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously on the worker, so a getStatus call elsewhere right after
        // sees the new value.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // STATUS is always present; the filename and playlist id are added only when non-null, so
    // receivers must handle either being absent.
    localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before the first onHandleIntent, so the broadcast manager is ready for every
    // send.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
    // job is still running instead of waiting behind it in the queue.
    if ((paramIntent != null) && ("com.mivorio.alkitab.Audio366421.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf asks the system to stop the service, which ends in onDestroy.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a loader that is pending or running is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled regardless of status, but only while it is pending or running.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
}
