/*
 * Shows one fixed audio playlist, plays it through a bound AudioService and tracks downloads
 * through a bound AudioCacheService, and keeps the seek bar, time labels, title and play/pause
 * buttons in step with the player's local broadcasts. The playlist is loaded, expanded from
 * resource arrays or saved by sending intents to Audio365881_PlaylistManager. The replies come
 * back as broadcasts that replace the `playlist` field and hand it to the player when the player
 * is on the same playlist. Shuffle and repeat modes live in shared preferences and are read back
 * whenever the UI or a new playlist needs them. Row context-menu entries lead to setting a track
 * as a system sound (after storage and write-settings permission steps), sharing, a track-info
 * dialog fed by background tasks, and cache actions. Receivers and both service bindings are set
 * up in onStart and released in onStop.
 */
package com.mivorio.alkitab;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself receives clicks from the transport buttons and row clicks and context-menu
 * events from PlaylistAdapter, which is why refreshList passes `this` three times when it builds
 * the adapter.
 */
public class Audio365881 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. It
     * handles player state, position, now-playing text and error broadcasts. TRACK_CHANGED is in
     * the filter but matches none of the branches below, so nothing is done for it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            // Broadcasts are dropped whenever there is no player, no playlist, or the player is on
            // a different playlist, so this screen's controls reflect only playback of its own
            // list.
            if (!isPlayingOurPlaylist( )) {
                return; // No point in spending time here.
            }
            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals( action )) {
                String stateText = intent.getStringExtra( "com.mivorio.alkitab.extra.STATE" );
                intent.getIntExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that PlaybackState does not define.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
                switch (state) {
                    // Preparing: the new track's text is shown and the seek bar and current time
                    // go back to zero, because the new duration is not known until
                    // updatePlaybackUi runs on Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle( audioService.getNowPlayingText( ) );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking( );
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    // Playing: updatePlaybackUi reads duration and position from the player and
                    // starts the once-a-second progressUpdater.
                    case Playing:
                        updatePlaybackUi( );
                        updatePlayPauseButtons( true );
                        stopBlinking( );
                        break;
                    // Paused starts the blinking of the current time. Every other state calls
                    // stopBlinking, which leaves the time shown.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if (Audio365881.this.blinkHelper != null) {
                            Audio365881.this.blinkHelper.start( );
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is blanked
                    // unless it already shows the no_track text, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlinking( );
                        if (statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) )) {
                            setTrackTitle( "" );
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are rebound so they pick up the new player
                // state. recyclerView is assumed to be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if (adapter != null) {
                    adapter.notifyDataSetChanged( );
                }
            } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals( action )) {
                // The position extra is in the same units as the seek bar's maximum, which
                // updatePlaybackUi takes from getDuration. A missing extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.alkitab.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.alkitab.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text shows no_track. Otherwise, if the player is Stopped and
                // the title shows something other than no_track, the title is blanked instead,
                // which matches what the Stopped state case does.
                if (nowPlayingText == null || nowPlayingText.length( ) == 0) {
                    nowPlayingText = getString( R.string.no_track );
                } else if (audioService != null &&
                    audioService.getState( ) == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals( getString( R.string.no_track ) )) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle( nowPlayingText );
            } else if ("com.mivorio.alkitab.broadcast.ERROR".equals( action )) {
                // An error only replaces the title text. The seek bar and buttons keep whatever
                // the last state broadcast set.
                String errorMessage = intent.getStringExtra( "com.mivorio.alkitab.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals( action )) {
            } else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals( action )) {
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service. PLAYLIST_SAVED is in the filter but has no branch, so it has no effect here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if ("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // This is decided against the old `playlist` before it is replaced. A player that
                // holds no playlist also counts as playing this one, so it is given the new list.
                // Without a bound player the flag stays false and the player is not touched at
                // all.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    playingThisPlaylist = servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist( playlist );
                }
                // The modes are read from preferences before the swap and written onto the new
                // list, so the loaded list's own stored modes do not override what the user last
                // chose.
                Playlist.RepeatMode repeatMode = getRepeatMode( );
                Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                // The manager hands the list over through a static slot rather than in the intent.
                // A null slot means there is nothing to take, and the broadcast then has no
                // effect.
                Playlist newList = Audio365881_PlaylistManager.getCurrentPlaylist( );
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand newList to the player; the block at the
                    // next `if` sets it again when the old list was the one playing.
                    syncServicePlaylist( playlist );
                    refreshList( );
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );
                    // The freshly loaded list, now carrying the current modes, is written straight
                    // back to the JSON file.
                    savePlaylist( );
                    if (playingThisPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi( );
                    // The blink is restarted here because a Paused broadcast that arrived before
                    // this list was in place would have been ignored by AudioServiceReceiver.
                    if (audioService != null &&
                        isPlayingOurPlaylist( ) && audioService.getState( ) == AudioService.PlaybackState.Paused) {
                        if (Audio365881.this.blinkHelper != null) {
                            Audio365881.this.blinkHelper.start( );
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // No saved playlist could be loaded, so the list is rebuilt from resource arrays.
                // That request answers with PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist( );
            } else if ("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here
                // (expandPlaylist asks the manager to save after expanding) and the playback UI is
                // not refreshed. The progress indicator stops even when no list was delivered.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    playingThisPlaylist = servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist( playlist );
                }
                Playlist.RepeatMode repeatMode = getRepeatMode( );
                Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                Playlist newList = Audio365881_PlaylistManager.getCurrentPlaylist( );
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshList( );
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );
                    if (playingThisPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                stopProgress( );
            } else if ("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.ERROR".equals( action )) {
                // This local shadows the statusText field; it holds the name of a PlaylistStatus
                // value.
                String statusText = intent.getStringExtra( "com.mivorio.alkitab.PlaylistManager.extra.STATUS" );
                // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an effect:
                // it stops the refresh progress that expandPlaylist started.
                PlaylistStatus status = statusText != null ?
                    PlaylistStatus.valueOf( statusText ) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress( );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Runs off the main thread to bring the cache records of every playlist track into line with
     * the files on disk and with what the player is doing. It then rebinds the rows if any record
     * changed. `activity` must be set before execute, as cacheServiceConnection does. onStop
     * cancels the task.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio365881 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {
            // Becomes true as soon as any cache record is written; onPostExecute uses it to decide
            // whether to redraw.
            boolean isModified = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // When storage cannot be read, checkCache is false, so every record marked
                // downloaded is treated as having no file and gets its flag cleared.
                boolean checkCache = NetworkUtils.isStorageReadable( );
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed( );
                if (activity.audioService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.empty() and
                    // no item counts as current.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist( activity.audioService.getPlaylist( ) );
                    AudioItem currentItem = isPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem( ) : AudioItem.empty( );
                    int trackCount = playlist.size( );
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the loop
                    // part-way through a long list.
                    for (int index = 0; index < trackCount && !isCancelled( ); ++index) {
                        AudioItem item = playlist.getItem( index );
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack( currentItem );
                            // Only URIs the cache already tracks are reconciled; untracked tracks
                            // are skipped except for the current-track update below.
                            if (cacheService.isTracked( uri )) {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unreadable, has the flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean isCached = checkCache && activity.isCachedFileAvailable( cacheItem.fileName );
                                    if (!isCached) {
                                        cacheService.setDownloadedFlag( uri, false );
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is not set: the flag
                                    // is set if the file exists, and otherwise the state falls
                                    // back to NONE. Either way the record counts as changed.
                                    boolean isCached = checkCache && activity.isCachedFileAvailable( cacheItem.fileName );
                                    if (isCached) {
                                        cacheService.setDownloadedFlag( uri, true );
                                    } else {
                                        cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    isModified = true;
                                }
                                // QUEUED tracks start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record that does not belong to the current track of
                                // this playlist is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED) ) {
                                    if (item.isDownloadable( ) && !item.type.isLiveStream( )) {
                                        cacheService.download( item.uri );
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    isModified = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing (chosen by isStreaming), PAUSED while paused. In any
                            // other player state the record is left as it is.
                            if ( isPlayingThisPlaylist && isCurrentItem) {
                                if ( activity.audioService.isPlaying( ) ) {
                                    cacheService.setStatus(
                                        uri,
                                        activity.audioService.isStreaming( ) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                    isModified = true;
                                } else if ( activity.audioService.isPaused( ) ) {
                                    cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    isModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file-on-disk checks run, and play-state
                    // records are not touched.
                    int trackCount = playlist.size( );
                    for (int index = 0; index < trackCount && !isCancelled( ); ++index) {
                        AudioItem item = playlist.getItem( index );
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked( uri )) {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                if (cacheItem.downloaded) {
                                    boolean isCached = checkCache && activity.isCachedFileAvailable( cacheItem.fileName );
                                    if (!isCached) {
                                        cacheService.setDownloadedFlag( uri, false );
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = checkCache && activity.isCachedFileAvailable( cacheItem.fileName );
                                    if (isCached) {
                                        cacheService.setDownloadedFlag( uri, true );
                                    } else {
                                        cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            // Boxed so that the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean( isModified );
        }

        @Override
        protected final void onCancelled( ) {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // Rows are redrawn only when something changed, the task was not cancelled, and the
            // list view still exists.
            boolean isModified = ((Boolean)result).booleanValue( );
            if (!isCancelled( ) && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter( );
                if (adapter != null) {
                    adapter.notifyDataSetChanged( );
                }
            }
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string, or "" when the inner
     * text is empty. Null and empty fields count the same. For title "T", artist "A", no album and year "Y", the inner
     * text is "T (A, Y)". With only an album "B" it is "T (B)", and with none of the three it is
     * just "T". A URL item gets a space and its uri appended after that.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length( ) > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearText = item.year;
                boolean hasArtistName = artistName != null && artistName.length( ) > 0;
                boolean hasAlbumName = albumName != null && albumName.length( ) > 0;
                boolean hasYearText = yearText != null && yearText.length( ) > 0;
                if (hasArtistName || hasAlbumName || hasYearText) {
                    s = trackTitle + " (";
                    if (hasArtistName) {
                        s += artistName;
                        if (hasAlbumName) {
                            s = s + ", ";
                            s += albumName;
                            if (hasYearText) {
                                s += ", ";
                                s += yearText;
                            }
                        } else if (hasYearText) {
                            s = s + ", ";
                            s += yearText;
                        }
                    } else if (hasAlbumName) {
                        s += albumName;
                        if (hasYearText) {
                            s = s + ", ";
                            s += yearText;
                        }
                    } else {
                        s += yearText;
                    }
                    s += ")";
                } else {
                    s = trackTitle;
                }
                if (item.hasShareableUri( )) {
                    if (s.length( ) > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // With no title, the text is just the uri: an empty title and uri "u" give
                // listening_to formatted with "u". With no title and no uri the method returns "".
                String baseUriString = item.uri;
                if (baseUriString != null && baseUriString.length( ) > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length( ) > 0 ? getString( R.string.listening_to, s ) : "";
    }

    /**
     * ringtoneType here is the menu code 1, 2 or 3 (ringtone, notification, alarm), not a
     * RingtoneManager constant. It also serves as the permission request code so that
     * onRequestPermissionsResult can map the answer back. The pending fields keep the request
     * alive across the system permission dialog.
     */
    private void requestSoundPermissionThenSet( int ringtoneType, int trackIndex ) {
        // These are stored before any dialog appears, because the permission callback only
        // receives the request code and reads the track from pendingTrackIndex.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        // This branch runs while storage write access is still missing.
        if (ContextCompat.checkSelfPermission( this,
            "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog explains first, and its
            // OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                "android.permission.WRITE_EXTERNAL_STORAGE" )) {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener( ) {
                        @Override
                        public final void onClick( DialogInterface dialog, int which ) {
                            switch (which) {
                                // Only the positive answer keeps the pending values, because
                                // onRequestPermissionsResult still needs the track index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions( Audio365881.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode );
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener( ) {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
            } else {
                // No rationale is needed, so the request goes out straight away; the answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions( this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType );
            }
            // Nothing is set on this path yet; setTrackAsSound runs from the permission callback
            // once access is granted.
            return;
        }
        // Access is already granted: the menu code becomes the matching RingtoneManager type and
        // the sound is set at once. A code outside 1 to 3 sets nothing but still clears the
        // pending values.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound( trackIndex, android.media.RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setTrackAsSound( trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setTrackAsSound( trackIndex, android.media.RingtoneManager.TYPE_ALARM );
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing along the age limit in
     * milliseconds. The reply comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillisecs ) {
        Intent intent = new Intent(
            "com.mivorio.alkitab.Audio365881.PlaylistManager.action.LOAD",
            null,
            this,
            Audio365881_PlaylistManager.class );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
            "Audio365881_playlist.json" );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs );
        startService( intent );
    }

    /**
     * Called from the track-info task callbacks. It clears the running task and pending item, then
     * posts the UI work to the main handler. That work replaces progress dialog 3 with info dialog
     * 2. For a stream result whose song title is "S" and item title "T", the dialog title becomes
     * T, two line separators, then S. An empty song title leaves just "T".
     */
    void showTrackInfo( final AudioItem item, final DownloadResult result ) {
        Audio365881.this.infoTask = null;
        Audio365881.this.pendingItem = null;
        if (Audio365881.this.handler != null) {
            Audio365881.this.handler.post( new Runnable( ) {
                                               @Override
                                               public final void run( ) {
                                                   removeDialog( 3 );
                                                   String shoutcast = "";
                                                   // A null result or the empty result both mean that
                                                   // no stream data is available: only the item title
                                                   // is shown, and the statistics text stays "".
                                                   if (result == null ||
                                                       result == DownloadResult.empty( )) {
                                                       trackInfoTitle = item.title;
                                                   } else {
                                                       final String lineSeparator =
                                                           System.getProperty( "line.separator" );
                                                       trackInfoTitle =
                                                           result.getSongTitle( ).length( ) > 0 ?
                                                               item.title + lineSeparator + lineSeparator +
                                                                   result.getSongTitle( ) : item.title;
                                                       // Five lines built from the result: online or
                                                       // offline status, current and unique listeners,
                                                       // peak, maximum, and bitrate, separated by the
                                                       // platform line separator.
                                                       shoutcast =
                                                           getString( result.online != 0 ?
                                                               R.string.metadata_status_online :
                                                               R.string.metadata_status_offline ) +
                                                               lineSeparator +
                                                               getString( R.string.metadata_current_listeners,
                                                                   result.currentListeners, result.uniqueListeners ) +
                                                               lineSeparator +
                                                               getString( R.string.metadata_peak_listeners, result.peakListeners ) +
                                                               lineSeparator +
                                                               getString( R.string.metadata_max_listeners, result.maxListeners ) +
                                                               lineSeparator +
                                                               getString( R.string.metadata_bitrate, result.bitrate );
                                                   }
                                                   trackInfoShoutcast = shoutcast;
                                                   // Stream results carry no artist, album or year, so
                                                   // these are cleared and onPrepareDialog hides their
                                                   // sections.
                                                   trackInfoArtist = "";
                                                   trackInfoAlbum = "";
                                                   trackInfoYear = "";
                                                   trackInfoDescription = item.description;
                                                   trackInfoScrollY = 0;
                                                   showingTrackInfo = true;
                                                   showDialog( 2 );
                                                   isNewHtml( item.uri );
                                               }
                                           }
            );
        }
    }

    /**
     * SHUFFLE tints the icon with the highlight color and keeps whatever drawable is already set.
     * SEQUENTIAL sets the shuffle drawable tinted muted. Any other mode takes the default branch,
     * which sets the muted tint itself and returns early.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
        ImageButton indicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if (indicator != null) {
            int color = mutedColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( mutedColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * The mode goes to both the activity's list and the player's list, and the indicator and the
     * PLAYLIST_MODE preference are updated. Turning shuffle on reshuffles the local list.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage ) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle( );
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist( ) : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled only when its order differs from the local list
                // just shuffled, or when there is no local list. When both are the same object, as
                // after onServiceConnected adopts the player's list, the orders match and it is
                // not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true) {
                    servicePlaylist.shuffle( );
                }
            }
        }
        updateShuffleIndicator( shuffleMode );
        // commit writes synchronously, so an immediate getShuffleMode call reads the new value
        // back.
        SharedPreferences preferences = getAudioPreferences( );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit( );
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name( ) );
                editor.commit( );
            }
        }
        if (toastMessage != null && toastMessage.length( ) > 0) {
            showToast( toastMessage );
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted color. ONE_TRACK shows the repeat-one icon in
     * the highlight color. ALL_TRACKS shows the plain icon, and the SRC_IN filter applied after
     * the switch leaves it in the highlight color.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
        if (indicator != null) {
            int color = mutedColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources( ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( mutedColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * The mode is applied to the player and to the local list, then shown and stored under
     * REPEAT_MODE. getRepeatMode reads this preference first, so later reads return what is stored
     * here.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );
        SharedPreferences preferences = getAudioPreferences( );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit( );
            if (editor != null) {
                editor.putString( "REPEAT_MODE", repeatMode.name( ) );
                editor.commit( );
            }
        }
        if (toastMessage != null && toastMessage.length( ) > 0) {
            showToast( toastMessage );
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. Dismissing the
     * dialog with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog( String text,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
            .setMessage( text )
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create( ).show( );
    }

    /**
     * Exactly one of the two buttons is visible whenever both are found. Pause shows only when
     * playing is true and the player is on this playlist. The views are looked up lazily because
     * they are fetched on first use.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean ctlPlaying = playing && isPlayingOurPlaylist( );
        if (playButton == null) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setVisibility( ctlPlaying ? View.GONE : View.VISIBLE );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setVisibility( ctlPlaying ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml, which onMetadataFailed
     * sets to the uri of the stream whose fetch failed. A stream that failed last time therefore
     * goes straight to the empty result.
     */
    private boolean isNewHtml( String html ) {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * The cache service turns the stored file name into a full path. The check is false when the
     * service is unbound or the name is null or empty. CacheRefreshTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable( String path ) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length( ) > 0 &&
            new File( cacheService.getCachedFilePath( path ) ).exists( );
    }

    /**
     * Used when canWriteSettings is false (API 23 and later without the grant). OK opens the
     * system screen for managing this app's write-settings access under request code 50.
     * onActivityResult then checks again and continues with the pending values. Cancel or
     * dismissal clears them.
     */
    private void requestWriteSettingsThenSet( int ringtoneType, int trackIndex ) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener( ) {
                @Override
                public final void onClick( DialogInterface dialog, int which ) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: URI opens the write-settings screen for this app rather
                            // than the general list.
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.mivorio.alkitab" ) );
                            startActivityForResult( intent, 50 );
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener( ) {
                @Override
                public final void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } );
    }

    // Passes the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist( Playlist newList ) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist( );
            if (servicePlaylist != null) {
                Playlist.prepare( );
                // The track is carried over only when the player's list differs in content from
                // the activity's list (isEqualTo) yet is the same playlist as newList
                // (isSamePlaylist). A different playlist makes the method return without giving
                // newList to the player.
                if (!servicePlaylist.isEqualTo( playlist )) {
                    if (!servicePlaylist.isSamePlaylist( newList )) {
                        return;
                    }
                    // The player's stored index is kept when it still points at the player's
                    // current item. Otherwise newList is searched by item, then by uri. Example:
                    // the stored index is 4, the current item now sits at 6 in newList, so indexOf
                    // gives 6 and newList's current index becomes 6. An invalid result leaves
                    // newList's index unchanged.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex( );
                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame( servicePlaylist.getItem( currentTrackIndex ),
                            audioService.getCurrentItem( ) )) {
                        AudioItem currentItem = audioService.getCurrentItem( );
                        if (currentItem != null) {
                            currentTrackIndex = newList.indexOf( currentItem );
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOfUri( currentItem.uri );
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex( currentTrackIndex )) {
                        newList.setCurrentIndex( currentTrackIndex );
                    }
                }
                // The player state is copied onto the new list so that saveListPosition later
                // stores the real state.
                newList.playerState = audioService.getState( );
            }
            // When the player had no playlist, the checks above are skipped and newList is handed
            // over directly.
            audioService.setPlaylist( newList );
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast( String text ) {
        if (text != null && text.length( ) > 0) {
            if (Audio365881.this.toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (Audio365881.this.toast != null) {
                toast.setText( text );
                toast.show( );
            }
        }
    }

    /**
     * customColor -1 means no custom color: the highlight comes from the text color of the toolbar
     * theme, and stays as it was when the theme attribute is missing. onCreate passes -1;
     * onToolbarSwatchReady passes the action bar color. The muted color is derived from the
     * highlight, and the shuffle and repeat indicators start out muted.
     */
    private void applyThemeColors( int customColor ) {
        if (customColor == -1) {
            int styleRes = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if (styleRes != 0) {
                highlightColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, styleRes ) );
            }
        } else {
            highlightColor = customColor;
        }
        // With no toolbar theme, the muted color equals the highlight color.
        mutedColor = highlightColor;
        int styleRes = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if (styleRes != 0) {
            mutedColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, styleRes ), highlightColor );
        }
        ImageView play = (ImageView)findViewById( R.id.play );
        if (play != null) {
            play.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView)findViewById( R.id.pause );
        if (pause != null) {
            pause.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
        }
        TextView currentTrack = (TextView)findViewById( R.id.track_title );
        if (currentTrack != null) {
            currentTrack.setTextColor( highlightColor );
        }
        TextView currentTime = (TextView)findViewById( R.id.time_current );
        if (currentTime != null) {
            currentTime.setTextColor( highlightColor );
        }
        ImageView prev = (ImageView)findViewById( R.id.prev );
        if (prev != null) {
            prev.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView)findViewById( R.id.next );
        if (next != null) {
            next.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffle = (ImageView)findViewById( R.id.indicator_shuffle );
        if (shuffle != null) {
            shuffle.setColorFilter( mutedColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
        if (repeat != null) {
            repeat.setColorFilter( mutedColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalTime = (TextView)findViewById( R.id.time_total );
        if (totalTime != null) {
            totalTime.setTextColor( highlightColor );
        }
    }

    /**
     * ringtoneType is a RingtoneManager constant here. The guards run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and for ringtones a phone radio.
     * Each failure shows a long toast. Only when all pass does SetRingtoneService get the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound( int trackIndex, int ringtoneType ) {
        boolean isAvailable = android.os.Environment.MEDIA_MOUNTED.equals(
            android.os.Environment.getExternalStorageState( ) );
        if (!isAvailable) {
            Toast.makeText( this,
                getString( R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show( );
        } else if (playlist == null) {
            Toast.makeText( this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG ).show( );
        } else {
            AudioItem item = playlist.isValidIndex( trackIndex ) ?
                playlist.getItem( trackIndex ) : null;
            if (item == null) {
                Toast.makeText( this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG ).show( );
            } else if (item.type.isLiveStream( )) {
                Toast.makeText( this,
                    getString( R.string.unable_to_set_live_stream,
                        getSoundTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show( );
            } else {
                // Devices without telephony cannot have a ringtone set; notification and alarm
                // sounds are still allowed.
                boolean isWifi = !hasPhoneService( );
                if (isWifi && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText( this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG ).show( );
                } else {
                    Intent svc = new Intent( this, SetRingtoneService.class );
                    svc.putExtra( "com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item );
                    svc.putExtra( "com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    svc.putExtra( "com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( svc );
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setTotalTimeText( String text ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if (totalTimeView != null) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Sets the local current index, hands the list to the player with start position 0 and
     * auto-resume off, then sends the play action with the track index. The item is fetched
     * through the adapter, so with no adapter or no item at that index nothing is played.
     * recyclerView must be non-null.
     */
    private void playTrack( int trackIndex ) {
        if (playlist != null) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter( );
        AudioItem item = adapter != null ? adapter.getItem( trackIndex ) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                audioService.setAutoResume( false );
                Intent intent = new Intent( audioService.getPlayAction( ), null, this,
                    audioService.getClass( ) );
                intent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex );
                startService( intent );
                // Nulling the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // An unbound player is bound here, and serviceStarting blocks a second bind from
                // onStart. onServiceConnected refreshes the UI, so the direct refresh is needed
                // only when already bound.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService( intent, playerConnection,
                        Context.BIND_AUTO_CREATE );
                } else {
                    updatePlaybackUi( );
                }
            }
        }
    }

    /**
     * Bound in onStart or playTrack. Connecting takes the player from the binder, restores the
     * paused blink, reconciles the two playlists, runs any pending autoplay and redraws the
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection( ) {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder binder ) {
            // The binder holds the service through serviceRef; the reference it returns may be
            // null, and later steps check audioService for that.
            ServiceBinder svcBinder = (ServiceBinder)binder;
            audioService = (AudioService)svcBinder.serviceRef.get( );
            serviceBound = true;
            updatePlaybackUi( );
            if (audioService != null) {
                if (isPlayingOurPlaylist( ) && audioService.getState( ) == AudioService.PlaybackState.Paused) {
                    if (Audio365881.this.blinkHelper != null) {
                        Audio365881.this.blinkHelper.start( );
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    // A player with a null or empty list gets this activity's list. If it is on
                    // this same playlist, the activity adopts the player's object instead, so both
                    // share order and current index, and the adapter is repointed. A player on
                    // some other non-empty playlist is left alone.
                    boolean playlistIsValid = (servicePlaylist == null) ?
                        false : (servicePlaylist.size( ) != 0);
                    if (!playlistIsValid) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                    } else if (playlist.isSamePlaylist( servicePlaylist )) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter( );
                        if (adapter != null) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                    // An AutoPlayTrack index from the launch intent is played once, under the same
                    // rule as in refreshList, and then cleared. Without a playlist at this point,
                    // the autoplay request is left for refreshList.
                    if (autoPlayIndex >= 0) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                            playTrack( autoPlayIndex );
                        }
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack( 0 );
                        autoPlayPending = false;
                    }
                }
            }
            // Both indicators are read from preferences, so they show the stored modes whatever
            // list the player holds.
            updateShuffleIndicator( getShuffleMode( ) );
            updateRepeatIndicator( getRepeatMode( ) );
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };

    /**
     * Same lazy look-up as setTotalTimeText. blinkHelper's runnable and stopBlinking use the
     * cached field directly.
     */
    private void setCurrentTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if (currentTimeView != null) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName( ) {
        return "Audio".toLowerCase( ) + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, and the callers
     * pass only the three types.
     */
    private String getSoundTypeName( int soundType ) {
        int textId;
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + soundType );
        }
        return getString( textId );
    }

    /**
     * statusText is set even when the view is missing, because onSaveInstanceState stores it and
     * several paths compare it with the no_track text.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if (trackTitleView != null) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. A playlist
     * carrying only the path, current modes and owner class set here goes into the manager's
     * static slot first. The manager saves after expanding and replies with PLAYLIST_EXPANDED or
     * ERROR, and both stop the progress started at the end.
     */
    private void expandPlaylist( ) {
        Intent intent = new Intent(
            "com.mivorio.alkitab.Audio365881.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext( ),
            Audio365881_PlaylistManager.class );
        // The path is the playlist's identity string; the same value is used in onCreate when the
        // list is built directly from resources.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio365881/playlist_832659_670689_365881";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode( );
        playlistExpander.repeatMode = getRepeatMode( );
        playlistExpander.ownerClassName = getClass( ).getName( );
        Audio365881_PlaylistManager.setCurrentPlaylist( playlistExpander.build( ) );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio365881_track_files );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio365881_track_titles );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio365881_track_descriptions );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio365881_track_types );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
            "Audio365881_playlist.json" );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // If the menu is not built yet, startProgress only records the request, and
        // onCreateOptionsMenu starts the progress later.
        startProgress( );
    }

    /**
     * On connection, the shared cache file is selected, this activity's own cache file is merged
     * into it, and then a new CacheRefreshTask reconciles the records. The merge has to come
     * before the refresh so that the task sees the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection( ) {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder binder ) {
            ServiceBinder svcBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)svcBinder.serviceRef.get( );
            cacheServiceBound = true;
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeCache( "Audio365881_cache.dat" );
            cacheRefreshTask = new CacheRefreshTask( );
            cacheRefreshTask.activity = Audio365881.this;
            cacheRefreshTask.execute( );
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // The flag, the holder and the audioCacheService reference are all cleared.
            cacheServiceBound = false;
            Audio365881.this.cacheServiceHolder = null;
            audioCacheService = null;
        }
    };

    /**
     * Creates the adapter on first use and repoints it afterwards, then scrolls to the row saved
     * under "listIndex" (0 when none). Pending autoplay runs only when both the playlist and the
     * player exist; otherwise the requests stay for onServiceConnected.
     */
    private void refreshList( ) {
        if (recyclerView != null) {
            if (recyclerView.getAdapter( ) == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter( this, this, this,
                        playlist, R.layout.audio_list_row_audio365881 ) );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter( );
                if (adapter != null) {
                    adapter.setPlaylist( playlist );
                }
            }
            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if (preferences != null) {
                int scrollPosition = preferences.getInt( "listIndex", 0 );
                if (layoutManager != null) {
                    layoutManager.scrollToPosition( scrollPosition );
                }
            }
            if (playlist != null && audioService != null) {
                // An explicit AutoPlayTrack index plays when the player is stopped, or paused on
                // another playlist, and is then cleared either way. Playing or paused on this list
                // leaves playback alone.
                if (autoPlayIndex >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                        Audio365881.this.playTrack( autoPlayIndex );
                    }
                    autoPlayIndex = -1;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                        Audio365881.this.playTrack( 0 );
                    }
                } else {
                    // With nothing to autoplay the method ends here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A preferences file under a fixed name, unlike getPreferences(MODE_PRIVATE), which is private
     * to this activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences( ) {
        return getSharedPreferences( "com.mivorio.alkitab.AudioActivity",
            MODE_PRIVATE );
    }

    /**
     * Preferences come first, with OFF as the default, so the fallbacks below run only when the
     * preferences are unavailable. A stored name that RepeatMode does not define makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode( ) {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences( );
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString( "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name( ) ) );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode( );
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as default, then
     * the local list, the player, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode( ) {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences( );
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name( ) ) );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode( );
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (none visible) turned into 0, along with the
     * playlist's player state name and current index, in this activity's private preferences.
     */
    private void saveListPosition( ) {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition( );
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit( );
                if (editor != null) {
                    editor.putInt( "listIndex", position );
                    if (playlist != null) {
                        // playerState is dereferenced without a check, so the list is expected to
                        // carry one.
                        editor.putString( "playerState", playlist.playerState.name( ) );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex( ) );
                    }
                    editor.commit( );
                }
            }
        }
    }

    /**
     * Codes 1 to 3 come from requestSoundPermissionThenSet, and pendingTrackIndex supplies the
     * track. A denial does nothing visible. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound( pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound( pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound( pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending values are cleared for every code, granted or not, so a later answer cannot
        // act on a stale track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when the player and the local list both exist and the player's list is the same
     * playlist.
     */
    private boolean isPlayingOurPlaylist( ) {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( ) );
    }

    /**
     * Before API 23 no grant is needed; from API 23 the system's canWrite answer decides.
     */
    private boolean canWriteSettings( ) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite( this );
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone entry stays available
     * in that case.
     */
    private boolean hasPhoneService( ) {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null ||
            telephonyManager.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. When onCreateOptionsMenu has not yet set
     * refreshItem, the request is only flagged, and that method starts it later.
     */
    private void startProgress( ) {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView( refreshItem );
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a cancelled expand does not start
     * progress when the menu appears.
     */
    private void stopProgress( ) {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        progressStartPending = false;
    }

    /**
     * Re-fetches the seek bar each time because onStop nulls it. It fills the controls from the
     * player when this playlist is playing, and resets them otherwise.
     */
    void updatePlaybackUi( ) {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist( )) {
                seekBar.setEnabled( true );
                // Duration and position can be read only once the player is prepared. Until then
                // the bar just sits at 0.
                if (audioService.isPrepared( )) {
                    seekBar.setMax( audioService.getDuration( ) );
                    // The player's text replaces the title only when the view has not been fetched
                    // yet, or the title is empty or no_track, so an error message set earlier is
                    // not overwritten.
                    if (trackTitleView == null ||
                        (statusText == null ||
                            statusText.equals( getString( R.string.no_track ) ))) {
                        setTrackTitle( audioService.getNowPlayingText( ) );
                    }
                    int currentPosition = audioService.getCurrentPosition( );
                    if (currentPosition != -1) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    int totalTime = audioService.getDuration( );
                    setTotalTimeText( totalTime != -1 ?
                        TimeFormatter.format( totalTime ) :
                        "0:00" );
                    // Starts the once-a-second progressUpdater loop, which reschedules itself
                    // while the player keeps playing.
                    if (audioService.isPlaying( )) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                // A new listener is attached on each refresh. User drags seek the player only
                // while it is on this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener( ) {
                        @Override
                        public final void onProgressChanged( SeekBar seekBar,
                                                             int progress,
                                                             boolean fromUser ) {
                            if (fromUser && audioService != null) {
                                if (isPlayingOurPlaylist( )) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch( SeekBar seekBar ) {
                        }

                        @Override
                        public final void onStopTrackingTouch( SeekBar seekBar ) {
                        }
                    }
                );
                updatePlayPauseButtons( audioService.isPlaying( ) );
            } else {
                // Not our playlist: the bar is disabled and every control shows an empty, stopped
                // state.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking( );
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if (adapter != null) {
                    adapter.notifyDataSetChanged( );
                }
            }
        }
    }

    /**
     * The manager reads the list from its static slot, not from the intent, so the slot is filled
     * just before SAVE is sent.
     */
    private void savePlaylist( ) {
        Intent intent = new Intent(
            "com.mivorio.alkitab.Audio365881.PlaylistManager.action.SAVE",
            null,
            this,
            Audio365881_PlaylistManager.class );
        intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
            "Audio365881_playlist.json" );
        Audio365881_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * The view is made visible after stopping, because the blink may have left it invisible.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlinking( ) {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop( );
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the title text; it is saved in the bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * The activity's copy of the playlist; it may become the very object the player holds (see
     * onServiceConnected).
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The trackInfo fields feed info dialog 2 in onPrepareDialog. Tasks and showTrackInfo fill
     * them, and the instance state saves them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean retainingInstance;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" and null otherwise.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * The uri of the last stream whose metadata fetch failed, checked by isNewHtml.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheServiceHandle cacheServiceHolder;
    private CacheRefreshTask cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the playlist is built by the manager from resource arrays and saved as JSON.
     * onRestart and onStop depend on it.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayIndex holds the AutoPlayTrack extra, -1 meaning none. Both autoplay fields are
     * consumed by refreshList or onServiceConnected.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker( );
    /**
     * Each tick of the controller toggles the current-time label between visible and invisible, so
     * the time blinks while paused.
     */
    private BlinkController blinkHelper = new BlinkController( new Runnable( ) {
                                                                          @Override
                                                                          public final void run( ) {
                                                                              if (Audio365881.this.currentTimeView != null) {
                                                                                  currentTimeView.setVisibility(
                                                                                      blinkOn ? View.VISIBLE : View.INVISIBLE );
                                                                                  blinkOn = !blinkOn;
                                                                              }
                                                                          }
                                                                      }
    );
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler( );
    /**
     * Refreshes the bar and time each second and reschedules itself while the player is playing.
     * The loop ends when playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable( ) {
        @Override
        public final void run( ) {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition( );
                    if (currentPosition != -1) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    } else {
                        // A position of -1 is passed to the bar, which clamps it to 0, and the
                        // label shows 0:00.
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( "0:00" );
                    }
                    if (audioService.isPlaying( )) {
                        seekBar.postDelayed( this, 1000 );
                        return;
                    }
                }
            }
        }
    };
    private int appNameId = -1;
    /**
     * Holds the sound request (menu code 1 to 3 and row) across permission dialogs and the
     * settings screen; -1 when there is none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced in applyThemeColors when a theme or custom color is available.
     */
    private int highlightColor = -536870913;
    private int mutedColor = -536870913;
    private int toolbarColor;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Null when the menu has no refresh action or has not been built yet; startProgress and
     * stopProgress check it.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed, and kept across recreation in the
     * bundle.
     */
    private boolean progressStartPending;
    private boolean refreshActionNeeded;
    private AudioService audioService;
    /**
     * True while info dialog 2 should be showing. It is cleared by OK or cancel, and saved so the
     * dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Each entry's item id carries the row position and its group id the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. An
     * invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if (playlist != null && playlist.isValidIndex( position )) {
            AudioItem item = playlist.getItem( position );
            if (item != null) {
                menu.setHeaderTitle( item.title );
                // The info entry is added only when the row has an item; the sound and share
                // entries are added even without one.
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs a phone radio, the same rule setTrackAsSound enforces.
            if (ringtoneMenuEnabled && hasPhoneService( )) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if (notificationMenuEnabled) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if (alarmMenuEnabled) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (shareMenuEnabled) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * The menu item id is the row index from onCreateItemContextMenu and the group id selects the
     * action. An id of -1 goes to the superclass. Every handled group returns true, even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        int trackIndex = menuItem.getItemId( );
        if (trackIndex == -1) {
            return super.onContextItemSelected( menuItem );
        }
        switch (menuItem.getGroupId( )) {
            // Sound entries first make sure settings may be written; after that
            // requestSoundPermissionThenSet checks storage access. Both paths keep the menu code
            // and row in the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings( )) {
                        requestSoundPermissionThenSet( 1, trackIndex );
                    } else {
                        requestWriteSettingsThenSet( 1, trackIndex );
                    }
                    return true;
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings( )) {
                        requestSoundPermissionThenSet( 2, trackIndex );
                    } else {
                        requestWriteSettingsThenSet( 2, trackIndex );
                    }
                    return true;
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings( )) {
                        requestSoundPermissionThenSet( 3, trackIndex );
                    } else {
                        requestWriteSettingsThenSet( 3, trackIndex );
                    }
                    return true;
                }
                return true;
            // Shares the row's text from getNowPlayingText. An empty text falls back to
            // listening_to with the app name. A missing list or item shows an error toast and
            // shares nothing.
            case 4:
                if (shareMenuEnabled) {
                    Intent baseIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText( audioItem );
                            String message = nowPlaying.length( ) == 0 ?
                                getString( R.string.listening_to,
                                    AppInfo.getAppName( this, appNameId ) ) : nowPlaying;
                            baseIntent = new Intent( "android.intent.action.SEND" );
                            baseIntent.setType( "text/plain" );
                            baseIntent.putExtra( "android.intent.extra.TEXT", message );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show( );
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show( );
                    }
                    if (baseIntent != null) {
                        startActivity( baseIntent );
                        return true;
                    } else {
                        return true;
                    }
                }
                return true;
            // Info: the item is parked in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog then starts the matching fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null) {
                        item.type.isLiveStream( );
                        pendingItem = item;
                        showDialog( 3 );
                    }
                }
                return true;
            // Download-then-play: builds a PendingIntent for the player's PLAY action carrying the
            // row, playlist id, manager action prefix, title and a nested PendingIntent that
            // reloads the playlist JSON. The cache service fires it once the download finishes.
            // Without a bound cache service, the same request goes in a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null && item.isDownloadable( ) && !item.type.isLiveStream( )) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with equal codes and matching intents the system would hand back an
                        // existing one.
                        int pendingIntentId = IdGenerator.nextId( );
                        Playlist pendingPlaylist = playlist;
                        String uri = item.uri;
                        String title = item.title;
                        Intent playIntent = new Intent(
                            "com.mivorio.alkitab.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class );
                        playIntent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex );
                        playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
                        if (pendingPlaylist != null) {
                            playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_ID",
                                pendingPlaylist.id );
                        }
                        playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio365881_PlaylistManager.getActionPrefix( ) );
                        if (title != null && !title.isEmpty( )) {
                            playIntent.putExtra( "com.mivorio.alkitab.extra.TITLE", title );
                        }
                        Intent loadIntent =
                            Audio365881_PlaylistManager.createLoadIntent( this, "Audio365881_playlist.json" );
                        PendingIntent pendingLoadIntent = PendingIntent.getService( this,
                            IdGenerator.nextId( ), loadIntent, 0 );
                        playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadIntent );
                        PendingIntent pendingIntent = PendingIntent.getService( this,
                            pendingIntentId,
                            playIntent, 0 );
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload( uri, false, true, pendingIntent );
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext( ),
                                    AudioCacheService.class );
                                serviceIntent.putExtra( "com.mivorio.alkitab.extra.FROM_URI", uri );
                                serviceIntent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY", true );
                                serviceIntent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
                                    pendingIntent );
                                startService( serviceIntent );
                            }
                            getAnalyticsEventName( );
                            getActivityTitleForAnalytics( );
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG ).show( );
                            return true;
                        }
                    }
                }
                return true;
            // Download only: the same cache routes as above, but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null && item.isDownloadable( ) && !item.type.isLiveStream( )) {
                        if (audioCacheService != null) {
                            audioCacheService.download( item.uri );
                        } else {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext( ),
                                AudioCacheService.class );
                            serviceIntent.putExtra( "com.mivorio.alkitab.extra.FROM_URI",
                                item.uri );
                            serviceIntent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY", false );
                            startService( serviceIntent );
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem( trackIndex );
                        if (item != null) {
                            audioCacheService.cancelDownload( item.uri );
                        }
                    }
                }
                return true;
            // Both groups play the row the same way a row click does.
            case 14:
            case 15:
                playTrack( trackIndex );
                getAnalyticsEventName( );
                getActivityTitleForAnalytics( );
                return true;
            // Pause takes effect only when this row is the current track of the playlist the
            // player is on; any other row is ignored.
            case 16: {
                boolean isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist( audioService.getPlaylist( ) )) {
                        isCurrentTrack = playlist.isCurrentIndex( trackIndex );
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getPauseAction( ),
                            null, this, audioService.getClass( ) ) );
                    }
                }
                return true;
            }
            // Stop follows the same current-row rule as pause.
            case 17: {
                boolean isCurrentTrack = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist( audioService.getPlaylist( ) )) {
                            isCurrentTrack = playlist.isCurrentIndex( trackIndex );
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            startService( new Intent( audioService.getStopAction( ),
                                null, this, audioService.getClass( ) ) );
                        }
                    }
                }
                return true;
            }
            // Rewinds saved progress. For the current row the player also seeks to 0. For any
            // other row only the stored progress under the item key is reset, which needs the
            // cache service. Rows are redrawn when something changed.
            case 18: {
                boolean isCurrentTrack = false;
                boolean wasChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist( audioService.getPlaylist( ) )) {
                        isCurrentTrack = playlist.isCurrentIndex( trackIndex );
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if (audioCacheService != null) {
                            audioCacheService.setProgress( playlist.getItemKey( trackIndex ), 0 );
                        }
                        wasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress( playlist.getItemKey( trackIndex ), 0 );
                        wasChanged = true;
                    }
                    if (wasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, directly through a bound cache service or with a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache( item.uri );
                        } else {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.alkitab.AudioCache.action.DELETE",
                                null,
                                getApplicationContext( ),
                                AudioCacheService.class );
                            serviceIntent.putExtra( "com.mivorio.alkitab.extra.FROM_URI",
                                item.uri );
                            startService( serviceIntent );
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected( menuItem );
    }

    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString( R.string.Audio365881_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics( ) {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity( ) {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor( ) {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String [] getParentClassNamesArray( ) {
        return getResources( ).getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable( ) {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled( ) {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The result code
     * is not read; canWriteSettings is checked again instead. If access was granted and a request
     * is pending, the flow continues to the storage-permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == 50) {
            if (canWriteSettings( )) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionThenSet( pendingRequestCode,
                        pendingTrackIndex );
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
    }

    /**
     * Transport buttons and the two mode indicators share this handler and are told apart by view
     * id.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            Intent serviceIntent;
            switch (view.getId( )) {
                case R.id.next:
                    // Next and previous go to the player when it is on this playlist. Otherwise
                    // they only move the local list's current index and redraw the rows, and with
                    // no list they show an error toast.
                    if (isPlayingOurPlaylist( )) {
                        serviceIntent = new Intent( audioService.getNextAction( ), null,
                            this, audioService.getClass( ) );
                        startService( serviceIntent );
                    } else if (playlist != null) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show( );
                    }
                    break;
                // Pause and stop are sent to the player whatever playlist it is on.
                case R.id.pause:
                    if (audioService != null) {
                        startService( new Intent( audioService.getPauseAction( ), null,
                            this, audioService.getClass( ) ) );
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService( new Intent( audioService.getStopAction( ), null,
                            this, audioService.getClass( ) ) );
                    }
                    break;
                // Each tap moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
                // with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeat = getRepeatMode( );
                    switch (currentRepeat) {
                        case OFF:
                            setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                            break;
                        case ONE_TRACK:
                            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                            return;
                        case ALL_TRACKS:
                            setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                            return;
                        default:
                            return;
                    }
                    break;
                // A tap turns shuffle on from SEQUENTIAL and turns it off from any other mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                    } else {
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                    }
                    break;
                // Play hands this list to the player and starts it at the list's current index, or
                // 0 when there is no list, so it also takes over from another playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                        serviceIntent = new Intent( audioService.getPlayAction( ), null, this,
                            audioService.getClass( ) );
                        serviceIntent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX",
                            playlist != null ?
                                playlist.getCurrentIndex( ) : 0 );
                        serviceIntent.putExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
                        startService( serviceIntent );
                        getAnalyticsEventName( );
                        getActivityTitleForAnalytics( );
                    }
                    break;
                case R.id.prev:
                    if (isPlayingOurPlaylist( )) {
                        serviceIntent = new Intent( audioService.getPreviousAction( ), null,
                            this, audioService.getClass( ) );
                        startService( serviceIntent );
                    } else if (playlist != null) {
                        playlist.previous( );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show( );
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public void onItemClick( int position ) {
        if (position < 0) {
            return;
        }
        playTrack( position );
        getAnalyticsEventName( );
        getActivityTitleForAnalytics( );
    }

    /**
     * Builds the controls and the list, restores saved dialog and progress state, reads
     * AutoPlayTrack, and then either waits for the manager, asks it to load, or builds the
     * playlist at once from resources.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio365881_activity_title );

        // The music controls sit in a ViewStub and are inflated here from the music_controls
        // layout.
        ViewStub musicBar = (ViewStub)findViewById(R.id.music_controls);
        if (musicBar != null) {
            musicBar.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated view keeps the id its layout gives it instead of taking the
            // stub's.
            musicBar.setInflatedId( View.NO_ID );
            if (musicBar.inflate( ) == null) {
                musicBar.setVisibility( View.GONE );
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prev = (ImageButton)findViewById( R.id.prev );
        if (prev != null) {
            prev.setOnClickListener( this );
        }
        ImageButton next = (ImageButton)findViewById( R.id.next );
        if (next != null) {
            next.setOnClickListener( this );
        }
        ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
        if (shuffle != null) {
            shuffle.setOnClickListener( this );
        }
        ImageButton repeat = (ImageButton)findViewById( R.id.indicator_repeat );
        if (repeat != null) {
            repeat.setOnClickListener( this );
        }
        // The layout must contain the recycler view; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId( this );
        }
        // Becomes true when a track-info fetch was in flight at save time; that affects the load
        // age limit below.
        boolean haveBundleTrackInfo = false;
        // Restores the keys written by onSaveInstanceState, including the info-dialog fields, the
        // title text and the progress and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if (pendingItem != null) {
                haveBundleTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null) {
                setTrackTitle( statusText );
            }

            progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshActionNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        // AutoPlayTrack carries the row to play once the playlist and player are both ready; -1
        // means none.
        Intent intent = getIntent( );
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the running
        // job's broadcast supplies the list.
        boolean hasPlaylist = Audio365881_PlaylistManager.isLoadingOrExpanding( this );
        if (!hasPlaylist) {
            // Expandable playlists come from the manager. Others are built directly from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio365881_track_types, R.array.Audio365881_track_files );
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Limit of 86400000 ms, which is 24 hours, normally; 0 when an info dialog is
                // showing or a fetch was pending at save time.
                loadPlaylist( (!showingTrackInfo && !haveBundleTrackInfo) ? 86400000L : 0L );
            } else {
                // Built synchronously from the four resource arrays with the stored modes, so the
                // list shows at once without any broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
                playlistExpander.path = "Audio365881/playlist_832659_670689_365881";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources( this,
                    R.array.Audio365881_track_files,
                    R.array.Audio365881_track_titles,
                    R.array.Audio365881_track_descriptions,
                    R.array.Audio365881_track_types );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode( );
                trackExpander.repeatMode = getRepeatMode( );
                trackExpander.ownerClassName = getClass( ).getName( );
                playlist = trackExpander.build( );

                refreshList( );
            }
        } else {
            // On a fresh start the flags are worked out here; a recreated activity keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio365881_track_types, R.array.Audio365881_track_files );
                refreshActionNeeded = playlistExpandable;
            }
            // The refresh progress is shown again if an expand is still running after recreation.
            if (Audio365881_PlaylistManager.isExpanding( this )) {
                startProgress( );
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );
        WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay( );
        if (display != null) {
            displayRotation = display.getRotation( );
        }
        // First color pass with the theme colors; onToolbarSwatchReady may apply them again later.
        applyThemeColors( -1 );
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress shown while fetching info. Both
     * use the platform's managed-dialog calls, so onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( ) {
                        @Override
                        public final void onClick( DialogInterface dialog, int which ) {
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    } )
                    .create( );
            // Cancelling the progress dialog cancels the running fetch and removes the dialog.
            // removeDialog makes the next showDialog(3) create it afresh.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        if (infoTask != null) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return progressDialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Share is always shown as an icon when enabled. Refresh stays only for expandable lists, and
     * a progress start that was flagged earlier is run now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater( );
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if (!shareActionEnabled) {
            menu.removeItem( R.id.share );
        } else {
            MenuItem shareItem = menu.findItem( R.id.share );
            if (shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        if (refreshActionNeeded) {
            refreshItem = menu.findItem( R.id.refresh );
            if (progressStartPending) {
                startProgress( );
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Loads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad( ) {
        super.onDelayedAdLoad( );
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );
    }

    /**
     * The info task is cancelled, and the pending item and player reference are dropped as the
     * activity goes away.
     */
    @Override
    protected void onDestroy( ) {
        if (infoTask != null) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy( );
    }

    /**
     * Repeat choices need a playlist and otherwise go to the superclass. Shuffle choices apply
     * even without one. Refresh saves the scroll position and then re-expands from resources.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean wasHandled = true;
        switch (menuItem.getItemId( )) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.refresh:
                saveListPosition( );
                expandPlaylist( );
                getAnalyticsEventName( );
                getActivityTitleForAnalytics( );
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                    Toast.LENGTH_LONG ).show( );
                break;
            // With a prepared player, the message is listening_to with the player's text followed
            // by a shareable uri. For example, text "X" and uri "u" give the listening_to text for
            // "X", a space, then "u". Otherwise the local list's current item is used, and an
            // empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null &&
                    audioService.isPrepared( )) {
                    String title = audioService.getNowPlayingText( );
                    if (title != null &&
                        title.length( ) > 0 &&
                        !title.equals( getString( R.string.no_track ) )) {
                        message = getString( R.string.listening_to, title );
                    }
                    AudioItem item = audioService.getCurrentItem( );
                    if (item != null && item.hasShareableUri( )) {
                        if (message.length( ) > 0) {
                            message = message + " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex( );
                    if (trackIndex != -1) {
                        message = getNowPlayingText( playlist.getCurrentItem( ) );
                    }
                }
                if (message.length( ) == 0) {
                    message = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
                }
                Intent intent = new Intent( "android.intent.action.SEND" );
                intent.setType( "text/plain" );
                intent.putExtra( "android.intent.extra.TEXT", message );
                startActivity( intent );
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction( ), null,
                        this, audioService.getClass( ) ) );
                }
                break;
            default:
                wasHandled = false;
                break;
        }
        if (!wasHandled) {
            return super.onOptionsItemSelected( menuItem );
        }
        return true;
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause( ) {
        super.onPause( );
        saveListPosition( );
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its title and one section each for artist, album, year, stream statistics and
     * description. Dialog 3 starts the fetch task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String s;
        TextView textView;
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view exists, so a restored
                // dialog that was already closed stays empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if (titleText != null) {
                        s = trackInfoTitle;
                        if (s == null) {
                            s = "";
                        }
                        // A null or empty title shows the track_has_no_title text.
                        if (s.length( ) <= 0) {
                            s = getString( R.string.track_has_no_title );
                        }
                        titleText.setText( s );
                    }
                    // Each section's heading, line and text are shown together when its text is
                    // non-empty and hidden together otherwise.
                    s = trackInfoArtist;
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if (s != null && s.length( ) > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (textView != null) {
                            textView.setText( s );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility( View.GONE );
                        }
                        if (textView != null) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                    s = trackInfoAlbum;
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if (s != null && s.length( ) > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (textView != null) {
                            textView.setText( s );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility( View.GONE );
                        }
                        if (textView != null) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                    s = trackInfoYear;
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if (s != null && s.length( ) > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (textView != null) {
                            textView.setText( s );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility( View.GONE );
                        }
                        if (textView != null) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                    s = trackInfoShoutcast;
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if (s != null && s.length( ) > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (textView != null) {
                            textView.setText( s );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility( View.GONE );
                        }
                        if (textView != null) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                    s = trackInfoDescription;
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if (s != null && s.length( ) > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (textView != null) {
                            textView.setText( s );
                            textView.setVisibility( View.VISIBLE );
                            // The saved scroll offset is applied after a post, once the new text
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null) {
                                scrollView.post( new Runnable( ) {
                                                     @Override
                                                     public final void run( ) {
                                                         scrollView.scrollTo( 0, trackInfoScrollY );
                                                     }
                                                 }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility( View.GONE );
                        }
                        if (textView != null) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case 3: {
                // pendingItem is copied into a final local so the listeners below can use it after
                // the field changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless their uri failed last time, in
                    // which case the empty result is shown at once.
                    if (item.type.isLiveStream( )) {
                        if (isNewHtml( item.uri )) {
                            pendingItem = item;
                            MetadataFetchTask.Listener metadataListener =
                                new MetadataFetchTask.Listener( ) {
                                    @Override
                                    public void onMetadataFetched( DownloadResult result ) {
                                        showTrackInfo( item, result );
                                    }

                                    @Override
                                    public void onMetadataFailed( ) {
                                        lastBadHtml = item.uri;
                                        showTrackInfo( item, DownloadResult.empty( ) );
                                    }
                                };
                            MetadataFetchTask metadataTask = new MetadataFetchTask( metadataListener );
                            infoTask = metadataTask;
                            metadataTask.execute( new String[] { item.uri } );
                        } else {
                            showTrackInfo( item, DownloadResult.empty( ) );
                        }
                        break;
                    }
                    // Non-stream items use TrackInfoTask.Listener. A successful fetch fills the
                    // fields and shows dialog 2; a failure shows the empty result.
                    pendingItem = item;
                    TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener( ) {
                            @Override
                            public void onTrackInfoReady( String title, String artist, String album, String year ) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog( 3 );
                                // A blank title from the tag reader falls back to the playlist
                                // item's title.
                                trackInfoTitle = title != null && title.length( ) > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog( 2 );
                            }

                            @Override
                            public void onTrackInfoFailed( ) {
                                showTrackInfo( item, DownloadResult.empty( ) );
                            }
                        };
                    // Asset items are read from a file descriptor of the bundled asset. Anything
                    // else is read from its uri by StreamMetadataTask.
                    if (item.isAsset( )) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                        infoTask = assetInfoTask;
                        try {
                            String assetFileName = item.uri;
                            String assetFolderName = (playlist != null) ? playlist.folder : null;
                            // Folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String fullName = assetFolderName != null && !"".equals( assetFolderName ) ?
                                assetFolderName + "/" + assetFileName :
                                    assetFileName;
                            AssetFileDescriptor afd = getAssets( ).openFd( fullName );
                            assetInfoTask.execute( new AssetFileDescriptor[] { afd } );
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the empty result is posted, so it
                            // runs after onPrepareDialog has returned and dialog 3 is up.
                            ioe.printStackTrace( );
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post( new Runnable( ) {
                                                  @Override
                                                  public final void run( ) {
                                                      showTrackInfo( item, DownloadResult.empty( ) );
                                                  }
                                              }
                                );
                            }
                        }
                    } else {
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask( listener );
                        infoTask = streamInfoTask;
                        streamInfoTask.execute( new String[] { item.uri } );
                    }
                } else {
                    // With no pending item, for example after a restore without one, dialog 3 is
                    // removed on a later main-thread turn.
                    if (handler != null) {
                        handler.post( new Runnable( ) {
                                          @Override
                                          public final void run( ) {
                                              removeDialog( 3 );
                                          }
                                      }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks the current shuffle and repeat choices as checked in their submenus, reading both from
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists, the manager's saved status picks the next step: EXPANDED expands again
     * and SAVED reloads with a 24-hour limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio365881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, under the same names.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is captured only while it is showing; otherwise the
        // stored value from earlier is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only when not
     * already done, and then refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds the player without choosing a track. serviceStarting stays set
        // until onStop, and serviceBound is set in onServiceConnected.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent serviceIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // bindService reports whether binding began; on false the flag stays false and binding
            // is tried again on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice, since onStop nulls each one
        // after unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.alkitab.Audio365881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Tears down in the order shown: save the expandable list unless the manager is busy, cancel
     * the cache refresh, unbind both services, unregister the receivers, drop cached views, and
     * stop blinking and progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The list is not saved while the manager is saving or expanding, so this request does not
        // overlap its job.
        if (playlistExpandable && !Audio365881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped so they are looked up again after a restart;
        // currentTimeView is kept for stopBlinking.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopProgress();
    }

    /**
     * A toolbar color of -1 leaves the music bar background unchanged. The action bar color always
     * goes to applyThemeColors, where -1 means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicBar = (LinearLayout)findViewById( R.id.music_controls );
            if (musicBar != null) {
                musicBar.setBackgroundColor( this.toolbarColor );
            }
        }
        applyThemeColors( actionBarColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main is the layout used for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
