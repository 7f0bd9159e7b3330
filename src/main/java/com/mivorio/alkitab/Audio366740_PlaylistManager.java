/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a
 * load reads a file into the static currentPlaylist, an expand fills the current placeholder
 * playlist from four resource string arrays and can then save it, and a save writes
 * currentPlaylist to a file. Progress is recorded by setStatus in private shared preferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can query it from other components.
 * Cancel intents are caught in onStartCommand before they are queued, so they can stop a loader or
 * expander that is already running.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.alkitab.Playlist.PlaylistExpander;
import com.mivorio.alkitab.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366740_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.alkitab.Audio366740.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.alkitab.Audio366740.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.alkitab.Audio366740.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.alkitab.Audio366740.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
	 * with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.alkitab.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.alkitab.Audio366740.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance of the service and by the static
	 * getCurrentPlaylist and setCurrentPlaylist; the load and expand handlers replace it on
	 * success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The worker thread reads these fields while onStartCommand and onDestroy write them on the
	 * main thread; volatile makes each write visible across the threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio366740_PlaylistManager()
	{
		super("Audio366740_PlaylistManager");
	}

	static Intent createLoadIntent( Context context, String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Audio366740_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
		// intent accept a file of any age.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );	// Msecs
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable; all but the first set a status that the caller copies into its NOT_LOADED
	 * broadcast.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		PlaylistLoader loader = this.loader = new PlaylistLoader();
		if( loader == null ) return null;
		Playlist playlist = null;
		try {
			// The current time is taken before loading, so a slow read does not make the file look
			// older.
			final long nowMilliseconds = System.currentTimeMillis();
			loader.load(this, filename);
			if( loader.isCancelled() || loader.isFailed() ) return null;

			// For example, with the one-day default of 86400000 ms and a file saved 90000000 ms
			// ago, the age exceeds the limit and the result is STALE; a timestamp in the future
			// gives a negative age and is also STALE.
			final long ageMilliseconds = nowMilliseconds - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded( playlist );
		} catch( FileNotFoundException ex ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch( IOException ex ) {
			ex.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so it works from any component with a
	 * context, not just this service instance; it returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( STATUS_KEY ) ) {
			String status = prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			value = PlaylistStatus.valueOf( status );
		}
		return value;
	}

	public static String getActionPrefix() {
		return "com.mivorio.alkitab.Audio366740.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null filename, a null playlist or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );

			loader = new PlaylistLoader( playlist );
			if( loader == null ) return;
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcast = new Intent();
				broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				broadcaster.sendBroadcast( broadcast );
				return;
			} catch( IOException ex ) {
				ex.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The in-memory field serves this instance's broadcasts, while the preference copy serves
	 * readStatus; commit() writes synchronously, so a status query made right after this returns
	 * sees the new value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( STATUS_KEY, newStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status name, such as ERROR_SAVING or CANCELLED_EXPANDING, so
	 * one receiver can tell which phase failed.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) broadcast.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null ) broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( broadcast );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is not cancelled, so a save that is under way can
		// finish while the service is being destroyed.
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null ) {
			final String action = intent.getAction();

			// ***** Load *****
			if( ACTION_LOAD_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				// A max age set in the extra, as createLoadIntent sets it to 0, overrides the
				// one-day default below.
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// When the extra is missing, the default is one day: 1000 * 60 * 60 * 24 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L /* 1000 * 60 * 60 * 24 */ );

				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				final Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
				// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
				// during the read is reported as CANCELLED_LOADING even if a playlist was
				// produced.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				if( playlist != null ) {
					if( playlist != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcast.putExtra( EXTRA_FILENAME, filename );
						broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcaster.sendBroadcast( broadcast );
					}
				} else {
					// The status extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( EXTRA_STATUS, status.name() );
					broadcast.putExtra( EXTRA_FILENAME, filename );
					broadcaster.sendBroadcast( broadcast );
				}
				return;
			}

			// ***** Expand *****
			if( ACTION_EXPAND_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion needs a playlist already in currentPlaylist; its id, title, creator
				// and image are copied into the expanded playlist.
				Playlist playlistPlaceholder = currentPlaylist;
				if( playlistPlaceholder == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				String playlistPlaceholderId = playlistPlaceholder.id;
				boolean saveAfter = false;
				// Each resource ID defaults to 0 when its extra is absent; the four arrays are
				// read from these IDs and passed together to expand().
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descsResId = intent.getIntExtra( EXTRA_DESCS_RES_ID, 0 );
				int typesResId = intent.getIntExtra( EXTRA_TYPES_RES_ID, 0 );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The save flag is honoured only when the filename extra is not the empty string.
				if( !"".equals( filename ) &&
						intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANSION, false ) ) {
					saveAfter = true;
				}

				Playlist expandedPlaylist = null;
				if( cancelled ) {
					// Returns here, so the expander checks below do not run
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistPlaceholder.id );
					return;
				} else if( playlistPlaceholder != null ) {
					final Resources resources = getResources();
					if( resources != null ) {
						expander = new PlaylistExpander( playlistPlaceholder.id, playlistPlaceholder.title );
						if( expander != null ) {
							String[] trackFiles = resources.getStringArray( filesResId );
							String[] trackTitles = resources.getStringArray( titlesResId );
							String[] trackDescs = resources.getStringArray( descsResId );
							String[] trackTypes = resources.getStringArray( typesResId );
							expander.creator = playlistPlaceholder.creator;
							expander.image = playlistPlaceholder.image;
							expandedPlaylist = expander.expand( trackFiles, trackTitles, trackDescs, trackTypes ).build();
						}
					}
				}

				// A cancel from onStartCommand while expand() ran takes priority over its result.
				if( (expander != null && expander.isCancelled()) ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistPlaceholderId );
					return;
				}
				if( expandedPlaylist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistPlaceholderId );
					return;
				}

				// AudioService receives the placeholder playlist here, before currentPlaylist is
				// replaced by the expanded one below.
				AudioService.onPlaylistExpanded( playlistPlaceholder );

				if( expandedPlaylist != null ) {
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
					broadcaster.sendBroadcast( broadcast );
				}
				if( saveAfter ) {
					// The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers hear
					// about the expansion first, then PLAYLIST_SAVED or an error.
					savePlaylist( expandedPlaylist, filename );
				}
				return;
			}

			// ***** Save *****
			if( ACTION_SAVE_PLAYLIST.equals( action ) ) {
				// Note: this does not care about cancelled state or running expander or loader
				// but always saves the current playlist to the specified file.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
				return;
			}

			// ***** Cancel *****
			if( ACTION_CANCEL.equals( action ) ) {
				return;	// Handled in onStartCommand()
			}
		}
	}

	/**
	 * IntentService handles intents one at a time on its worker, so a queued cancel would only run
	 * after the current job; acting here on the main thread lets it reach a loader or expander
	 * that is running now.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Process cancel ASAP
		if( intent != null &&
				ACTION_CANCEL.equals( intent.getAction() ) ) {
			// The flag is only ever set to true here, so later load or expand intents handled by
			// this instance report cancellation.
			cancelled = true;
			if( loader != null ) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent returns at once for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
