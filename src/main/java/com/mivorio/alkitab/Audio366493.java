/*
 * Plays a fixed audio playlist, built from resource arrays, through a bound AudioService, and
 * tracks per-track downloads through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so receivers live only
 * between those calls. The Audio366493_PlaylistManager service loads, expands and saves playlists
 * and answers with broadcasts; PlaylistManagerReceiver turns these into a new playlist, which
 * syncServicePlaylist hands to the audio service. Playback commands go to the service as intents,
 * and its state broadcasts drive the seek bar, title and buttons. Shuffle and repeat modes are
 * kept in shared preferences and reapplied to every playlist that arrives.
 */
package com.mivorio.alkitab;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The activity is its own listener for the transport buttons and for the PlaylistAdapter's row
 * clicks and row context menus, so every user action on this screen arrives through methods of
 * this class and is turned into either a service intent or a change to the local playlist.
 */
public class Audio366493 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ************************************************
    // Constants
    // ************************************************

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 0x0002;
    /**
     * Both ids go through the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG is the spinner shown while metadata is fetched, and the fetch
     * itself is started from onPrepareDialog. TRACK_INFO_DIALOG then replaces it and shows the
     * fields gathered in the trackInfo strings.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 0x0003;

    // Context menus
    private static final int CTX_SET_AS_RINGTONE = 1;
    /**
     * These values, with CTX_SET_AS_RINGTONE, are menu group ids rather than item ids.
     * onCreateItemContextMenu puts the action in the group id and the playlist position in the
     * item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int CTX_SET_AS_NOTIFICATION = 2;
    private static final int CTX_SET_AS_ALARM = 3;
    private static final int CTX_SHARE = 4;
    private static final int CTX_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * entries. The download, playback and cache groups below are still dispatched by
     * onContextItemSelected whenever a menu item carrying one of these group ids is selected.
     */
    private static final int CTX_DOWNLOAD_TO_PLAYLIST = 11;
    private static final int CTX_DOWNLOAD_TO_PHONE = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_PLAY_TRACK = 14;
    private static final int CTX_RESUME_TRACK = 15;
    private static final int CTX_PAUSE = 16;
    private static final int CTX_STOP = 17;
    private static final int CTX_RESET = 18;
    private static final int CTX_DELETE_CACHED_FILE = 19;

    // Permission request codes
    private static final int RINGTONE_SET = 1;
    /**
     * These codes serve twice: as the type argument of saveWithPermission and
     * requestWriteSettings, and as the requestCode passed to ActivityCompat.requestPermissions.
     * That is how onRequestPermissionsResult knows which sound type to set once storage permission
     * is granted. They share values with the CTX constants, but the two sets are never compared
     * with each other.
     */
    private static final int NOTIFICATION_SOUND_SET = 2;
    private static final int ALARM_SET = 3;

    // Preference names
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * REPEAT_MODE and PLAYLIST_MODE are stored in the getPrefs file and hold enum constant names;
     * loadShuffleMode reads PLAYLIST_MODE. CURRENT_TRACK, LIST_INDEX and PLAYER_STATE go to the
     * per-activity getPreferences file written by savePlaybackState, so the two groups never share
     * a file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    // Broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Lowercased by analyticsEventName, so the event name it builds is "audio_event".
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

    /**
     * Four parallel string arrays describe the tracks: file paths, titles, descriptions and track
     * types. The same ids go to Playlist.isExpandable, to PlaylistExpander.fromResources for the
     * in-memory playlist, and as extras on the expand intent sent to the playlist manager.
     */
    private static final int fileResID = R.array.Audio366493_track_files;
    private static final int titleResID = R.array.Audio366493_track_titles;
    private static final int descriptionResID = R.array.Audio366493_track_descriptions;
    private static final int typesResID = R.array.Audio366493_track_types;
    /**
     * Built from the class name, so they read "Audio366493_cache.dat" and
     * "Audio366493_playlist.json". The cache file is merged into the cache service's shared file
     * when the cache connection opens, and the playlist file name is passed with every load, save
     * and expand request.
     */
    private static final String CACHE_FILE = "Audio366493" + "_cache.dat";
    private static final String PLAYLIST_FILE = "Audio366493" + "_playlist.json";

    // Defaults
    private static final int PERMISSION_NONE = -1;
    private static final int COLOR_NONE = -1;
    private static final int TRACK_NONE = -1;

    // ************************************************
    // Static methods
    // ************************************************

    private static String analyticsEventName() {
        // Lowercases the type and appends "_event". For "Audio" the result is "audio_event".
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    // ************************************************
    // Private static fields
    // ************************************************

    private static boolean enabledByDefault = true;

    // Shared by all instances.
    private static ParentChecker parentReachability = new ParentChecker();

    // ************************************************
    // Fields
    // ************************************************

    private String statusText;
    /**
     * Set only when onToolbarSwatchReady receives a real swatch, and then painted onto the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * Starts at -1 so onCreate asks AppInfo for the id once; share texts then reuse it when
     * building the app name.
     */
    int appNameResId = -1;

    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog. onSaveInstanceState reads the
     * scroll offset of its scroll view so that a recreated dialog can return to the same place.
     */
    private View trackInfoView;
    /**
     * Restored from saved state and applied by a posted scrollTo in onPrepareDialog; every new
     * fetch resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * These strings are the content of the track info dialog. showTrackInfo or onTrackInfoReady
     * fill them before the dialog is shown, onSaveInstanceState keeps them across recreation, and
     * onPrepareDialog hides each row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched. It is saved as a parcelable, and a non-null value
     * after recreation marks the activity as rotating, which stops onCreate from asking for a
     * cached playlist no older than a day.
     */
    AudioItem pendingItem;
    /**
     * The fetch task currently running, if any. It is cancelled when the spinner is cancelled or
     * the activity is destroyed, and each completion path sets it back to null.
     */
    TrackInfoTask infoTask;

    /**
     * The last stream URL whose metadata fetch failed. isNewHtml compares against it so the same
     * URL is not fetched again. The field is volatile, so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the playlist must be produced by the playlist
     * manager. It decides whether onCreate loads the saved file, onStop saves the playlist and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once the service connects or the playlist view
     * refreshes. onCreate sets it to false, and it is cleared again each time a pending auto-play
     * is carried out.
     */
    private boolean playFirstOnConnect;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh menu entry whose action view shows the progress animation.
     * refreshPending records an animation asked for before the menu existed, and
     * onCreateOptionsMenu starts it later. refreshNeeded decides whether the refresh entry stays
     * in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be shown. Both dialog buttons clear it, it
     * survives recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. Service connection and playlist broadcasts may replace it with
     * another instance, and isPlaylistActive compares it with the service's list to decide whether
     * broadcasts and transport buttons apply here.
     */
    private Playlist playlist;

    /**
     * audioService and audioCache come from the bound binders in playerConnection and
     * cacheConnection; audioService stays null until the player connection opens, so every use
     * checks it first.
     */
    private CacheServiceHandle cacheBinder;
    private AudioService audioService;
    private AudioCacheService audioCache;

    /**
     * updateControls looks the seek bar up again on every call, and onStop clears it so the next
     * lookup starts fresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * when null, and unregistered and nulled in onStop, so at most one instance of each is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The sound type and playlist position waiting for a permission. They survive the trip through
     * the system settings screen and the runtime permission dialog, and every outcome path resets
     * both to the -1 sentinels.
     */
    private int permissionRequest = PERMISSION_NONE;
    private int permissionTrack = TRACK_NONE;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start with the same fixed value and are replaced by applyThemeColors, which
     * onCreate calls at its end and onToolbarSwatchReady calls again with the swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The background task that reconciles the cache records with files and player state. It is
     * started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding marks a bind request still in flight and serviceBound a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, so one
     * bindService is paired with one unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the value returned by bindService, so a failed bind leaves it false and onStop does
     * not try to unbind.
     */
    private boolean cacheBound;

    /**
     * These flags gate the matching context menu entries and option menu share item;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The next visibility to apply to the current time view; the blink runnable flips it on each
     * tick.
     */
    private boolean blinkOn = false;

    private final Handler handler = new Handler();
    /**
     * While playback is paused the controller runs this runnable, which alternates the current
     * time view between visible and invisible. stopBlinking stops it and makes the view visible
     * again so it is never left hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTime; until then the blink has nothing to
            // toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * A track index passed in the "AutoPlayTrack" intent extra. Either refreshPlaylistView or the
     * service connection plays it and resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = TRACK_NONE;

    // ************************************************
    // Events
    // ************************************************

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's -1 for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        // Starts playback of the tapped row through the service.
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing playlist or a position outside it.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        // Each entry below carries the row position as its item id and the action as its group id,
        // which is how onContextItemSelected gets both back.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CTX_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasTelephony returns true, the same condition
        // startSetRingtone checks.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CTX_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CTX_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CTX_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // ************************************************
    // Overrides
    // ************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366493_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses to open the system write-settings
        // screen. On return the permission is checked again: if granted, the stored request
        // continues into saveWithPermission, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a request already cleared elsewhere is not
                // resumed.
                if (permissionRequest != PERMISSION_NONE && permissionTrack != TRACK_NONE) {
                    saveWithPermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = PERMISSION_NONE;
                permissionTrack = TRACK_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Hands this screen's playlist to the service, plays from the beginning of the track, and
        // asks for the playlist's current index, or index 0 with no playlist. Nothing happens
        // while the service is not connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn, without starting any
            // playback.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else  {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as the previous button: the service advances when it plays this playlist,
            // otherwise the local cursor moves with the MANUAL reason.
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips the persisted mode, not the playlist's own field, so it
            // stays in step with the preferences the menu reads.
            Playlist.ShuffleMode currentMode = loadShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step round the cycle OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, showing a toast naming the new mode.
            Playlist.RepeatMode currentMode = loadRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id can never be a playlist position, so such items are passed to the
        // superclass.
        final int position = item.getItemId();
        if (position == TRACK_NONE) {
            return super.onContextItemSelected(item);
        }

        // The group id of a context item selects the action and the item id carries the playlist
        // position, which is how onCreateItemContextMenu builds them. Groups that reach a break
        // below still fall through to the final return true, so they are reported as consumed.
        switch (item.getGroupId()) {
            // Setting a system sound needs the write-settings permission first. When it is
            // missing, requestWriteSettings asks for it and onActivityResult resumes the request;
            // saveWithPermission then checks storage permission as well.
            case CTX_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_SET, position);
                    } else {
                        requestWriteSettings(RINGTONE_SET, position);
                    }
                    return true;
                }
                break;
            case CTX_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_SOUND_SET, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_SET, position);
                    }
                    return true;
                }
                break;
            case CTX_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_SET, position);
                    } else {
                        requestWriteSettings(ALARM_SET, position);
                    }
                    return true;
                }
                break;
            // The share text comes from describeTrack; an item with neither title nor URL yields
            // an empty text, which is replaced by the "listening to" line built with the app name.
            case CTX_SHARE:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Play and resume share one path: the track is played again from position 0 through
            // playTrack.
            case CTX_PLAY_TRACK:
            case CTX_RESUME_TRACK:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, stop and reset only act when the service is playing this playlist and the row
            // is its current track. Any other case breaks out of the switch and still reports the
            // item as handled.
            case CTX_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case CTX_STOP:
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Only the item is recorded and the spinner shown here; onPrepareDialog starts the
            // actual metadata fetch for pendingItem. The result is true even when nothing was
            // shown.
            case CTX_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Only downloadable items that are not live streams are queued. A connected cache
            // service is called directly; otherwise a DOWNLOAD intent with autoplay off starts the
            // cache service.
            case CTX_DOWNLOAD_TO_PHONE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Download-to-playlist builds a PLAY intent for this track and playlist, with a nested
            // pending intent that reloads the saved playlist file, and passes both with the
            // download request whose autoplay flag is true.
            case CTX_DOWNLOAD_TO_PLAYLIST:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator.
                        // PendingIntent.getService with flags 0 returns an existing matching
                        // intent without updating its extras, so reusing a code could deliver an
                        // older track index.
                        int playIntentRequestCode = IdGenerator.nextId();
                        // This local copy shadows the field so the extras below read one fixed
                        // playlist instance.
                        final Playlist playlist = this.playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366493_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", trackTitle);
                        }

                        // Set up a pending intent to reload the playlist before starting playback
                        Intent loadIntent = Audio366493_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        // The load intent names the same playlist file used by save and load, so
                        // the manager can rebuild the playlist before playback starts.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent playWhenReadyIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                        if (playWhenReadyIntent != null) {
                            if (audioCache != null) {
                                audioCache.startDownload(selectedItem.uri, false, true, playWhenReadyIntent);
                            } else {
                                // Cache service not bound: request the download through an intent
                                Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", playWhenReadyIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Cancelling is only possible through a connected cache service; there is no intent
            // fallback as there is for download and delete.
            case CTX_CANCEL_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCache.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Deleting a cached file goes through the connected service or, without it, through a
            // DELETE intent to the cache service.
            case CTX_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            // For the track the service is playing, reset seeks to 0 and clears the stored
            // progress. For any other track the stored progress is cleared only when the cache
            // service is connected; without it the case breaks out, but is still reported as
            // handled.
            case CTX_RESET:
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getItemKey(position), 0);
                        }
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getItemKey(position), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                break;
            // Groups this class does not know are left to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366493_activity_title);


        // Buttons
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub in place; with View.NO_ID as the inflated id the
        // layout keeps its own root id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are looked up only when null and then wired
        // to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The row list uses a vertical LinearLayoutManager kept in a field so savePlaybackState
        // and refreshPlaylistView can read and set the scroll position.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // appNameResId is looked up once and reused as an argument when building the app name in
        // share texts.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        boolean isRotating = false;
        // Restores the dialog and refresh state saved by onSaveInstanceState; each key read here
        // must match the key written there.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isRotating becomes true when the info dialog was open or a fetch was pending; the
            // playlist load below then passes a maximum age of 0 instead of one day.
            isRotating = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isRotating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status text back into the title view.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The track to auto-play is read here and used later by refreshPlaylistView or the
            // service connection, whichever finds both playlist and service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", TRACK_NONE);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the playlist manager is already loading, this instance waits for its broadcast
        // instead of starting another load. Otherwise an expandable playlist is requested from the
        // saved file with a maximum age of 86400000 ms, one day, or 0 while rotating.
        if (! Audio366493_PlaylistManager.isLoading(this)) {
            //
            // Load or create playlist
            //
            playlistExpandable = Playlist.isExpandable(this, typesResID, fileResID);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistFile(! showingTrackInfo && ! isRotating ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built in memory straight from the resource
                // arrays, with the persisted shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio366493/playlist_832659_670689_366493";

                expander = expander.fromResources(this, fileResID, titleResID, descriptionResID, typesResID);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flag here; a recreated activity keeps
            // the flags it restored from saved state. If the manager is expanding, the refresh
            // animation resumes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, typesResID, fileResID);
                refreshNeeded = playlistExpandable;
            }
            if (Audio366493_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the display rotation
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // COLOR_NONE tells applyThemeColors to take its colours from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(COLOR_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. Both the OK button and cancelling
            // clear showingTrackInfo, so the dialog is no longer treated as open.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                // The spinner's cancel stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one. Cancelling does nothing when no fetch task is
                // recorded.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon when enabled and removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for playlists that need a refresh. If startRefreshAnimation
        // ran before the menu existed, refreshPending makes its animation start now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the running fetch and drops the pending item and service reference before the
        // activity is torn down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        // The menu's shuffle and repeat entries set the mode directly without a toast. Repeat
        // entries need a playlist and are left to the superclass without one.
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message.concat(" ");
                    }
                    message = message.concat(currentItem.uri);
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        // Items not handled here go to the superclass.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the scroll position, player state and current index so
        // refreshPlaylistView can restore the scroll later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog is a heading, a divider line and a text view. A null or
        // empty value hides all three, otherwise they are shown with the text. A missing title
        // shows a "no title" text instead.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // trackInfoScrollY is the offset saved by onSaveInstanceState or 0 for a
                        // new fetch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch path depends on the item. A live stream uses MetadataFetchTask unless its
            // URL was the last one to fail. An asset is read through AssetInfoTask from a file
            // descriptor. Any other URL goes to StreamMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that just failed skips the network and shows the basic info at
                    // once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onMetadataFetched(DownloadResult result) {
                                // Both outcomes end in showTrackInfo, which clears the task and
                                // swaps the spinner for the info dialog.
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onMetadataFailed() {
                                // The failed url is remembered so isNewHtml skips it next time.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };

                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoReady(final String title, final String artist, final String album, final String year) {
                            // The task fields are cleared first; the dialog work is posted to the
                            // handler created with the activity, so it runs on that handler's
                            // thread in order with other UI work.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // A fetched title is used when non-empty, else the
                                        // playlist title; the stream statistics text is emptied so
                                        // its section is hidden.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onTrackInfoFailed() {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };
                    // An asset's file descriptor is opened here, so a failure to open it is
                    // handled before any task runs.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" with url "a.mp3" opens "audio/a.mp3". With
                            // no playlist loaded yet, the url is used as it is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, the spinner is
                // just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes, so the menu shows the same
        // state as the indicator icons.
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId = (shuffleMode  == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type and permissionTrack the position stored by
        // saveWithPermission. Only a granted first result starts the ringtone service. Every code,
        // granted or not and including the superclass case, clears the pending request afterwards.
        switch (requestCode) {
            case RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = PERMISSION_NONE;
        permissionTrack = TRACK_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's status: an expanded playlist is
        // expanded again, and a saved one is reloaded from the file if no older than 24 * 60 * 60
        // * 1000 = 86400000 ms.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio366493_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set, so its absence after restore means no fetch was in
        // flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise it is not written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including after onStop, which released both connections and all
        // receivers.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart or playTrack does not bind
        // again while the first request is pending. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value becomes cacheBound, so a refused bind is retried on the next
        // start.
        if (! cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen on the local broadcast manager for the actions the audio service,
        // ringtone service and playlist manager send; each filter also carries the default
        // category.
        if (audioReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.alkitab.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filters);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }
        // Draws the controls from whatever service reference is held now; playerConnection calls
        // it again once the connection opens.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable && !Audio366493_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads the cache service, so it is cancelled before the cache connection is
        // released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next lookup finds fresh views; the
        // blink and refresh animations are stopped while the screen is not visible.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchMatch, int swatchColor) {
        // A real swatch colours the controls strip; in every case the swatch colour is passed to
        // applyThemeColors, where COLOR_NONE selects the theme colours.
        if (swatchMatch != COLOR_NONE) {
            toolbarColor = swatchMatch;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ************************************************
    // Inner classes
    // ************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // started from another list does not move these controls.
            if (! isPlaylistActive()) {
                return;
            }
            AudioService.PlaybackState playbackState;

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant, since
                // valueOf accepts no other value.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new track's title and the pause button, stops any blink
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the time and title, keeping the "no track" placeholder if it
                    // is already shown.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time display, which
                    // only a later state change stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the "no track" placeholder. While the service
                // is stopped, a non-empty text is replaced by an empty title unless the
                // placeholder is showing; when the status is null or already the placeholder, the
                // text is used as sent.
                String title = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (! "com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in the title line; track-changed broadcasts
                // are matched but do nothing here.
                String message = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! "com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // matchingPlaylist is worked out before the field is replaced: it is false when there
            // is no service, or when the service holds a playlist other than the current one. The
            // loaded playlist then takes the persisted modes, is synced into the service and saved
            // again.
            if ("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchingPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio366493_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();

                    // When the service was playing the previous copy of this playlist, it is
                    // pointed at the new instance and restarts tracks from position 0.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused player keeps its blinking time display after the reload.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded: expand it anew
                expandPlaylist();
            } else if ("com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except nothing is saved here, since the expand request
                // asks the manager to save after expanding, and the refresh animation is stopped
                // even when no playlist came back.
                boolean matchingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchingPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio366493_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (! "com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.alkitab.Audio366493.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; only an expansion error
                // stops the refresh animation.
                String stringStatus = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which is kept while the
            // activity is bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused player makes the current time blink as soon as the screen reconnects.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A service with no playlist or an empty one receives this screen's list. If it
            // already holds the same playlist, the activity adopts the service's instance, so both
            // share one current index and state, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // The auto-play track is played only when the service is stopped, or paused on
                // another playlist, so a track already under way is not interrupted. The request
                // is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! matchingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = TRACK_NONE;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Icons follow the persisted modes, not the playlist, because the service may have
            // handed back its own instance.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept until the activity is
            // destroyed.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is pointed at its shared cache file and this screen's own cache file is
            // merged into it before the sync task reads any entries.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCache.selectFile("audio_cache.dat");
            audioCache.mergeCache(CACHE_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio366493.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bound flag, cacheBinder and the service reference are cleared here.
            cacheBound = false;
            cacheBinder = null;
            audioCache = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates the seek bar and time once, then reposts itself after 1000 ms while the
            // service is playing. When playback stops the loop ends, and updateControls starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    String current;
                    // The service reports -1 when it has no position; that case shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        current = "0:00";
                    }
                    setCurrentTime(current);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread to make the cache records agree with the files on storage and with
     * the player's current state; it returns whether any record changed, and only then is the list
     * redrawn. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio366493 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataUpdated = false;
            Playlist currentList = owner.playlist;
            AudioCacheService cacheService = owner.audioCache;

            if (currentList != null && cacheService != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                int size;
                // With a service connected, play states are reconciled as well as file presence;
                // without one, only file presence is checked.
                if (owner.audioService != null) {
                    boolean matchingPlaylist = currentList.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem curr;
                    // When the service plays another playlist, an empty item stands in as the
                    // current track, so no row of this playlist counts as current.
                    if (matchingPlaylist) {
                        curr = owner.audioService.getCurrentItem();
                    } else {
                        curr = AudioItem.empty();
                    }
                    size = currentList.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next track.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameTrack(curr);
                            if (cacheService.isTracked(uri)) {
                                // Update any cached entries where the download state has changed
                                CacheItem cached = cacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is gone is unmarked.
                                // Example: fileName "a.mp3" with no file at the service's cached
                                // path sets the flag to false.
                                if (cached.downloaded) {
                                    boolean available = false;
                                    // File presence is checked only while storage is readable.
                                    // Otherwise available stays false, so an entry marked
                                    // downloaded is cleared and an entry in DOWNLOADED state is
                                    // reset to NONE.
                                    if (storageReadable) {
                                        if (cacheService != null) {
                                            available = cached.fileName != null &&
                                                    cached.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cached.fileName)).exists();
                                        }
                                    }
                                    if (! available) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        dataUpdated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (storageReadable) {
                                        if (cacheService != null) {
                                            available = cached.fileName != null &&
                                                    cached.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cached.fileName)).exists();
                                        }
                                    }
                                    if (available) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }

                                // Update any cached entries which might have a modified state
                                CacheItem.CacheState cacheStatus = cached.state;
                                // Queued downloads are restarted whenever downloads are allowed.
                                // Live streams and non-cacheable items are never sent to the
                                // download queue.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (! matchingPlaylist || ! currentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataUpdated = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING while streaming, PLAYING while playing a local file,
                            // PAUSED while paused. A stopped player leaves the record as it is.
                            if (matchingPlaylist && currentItem) {
                                CacheItem.CacheState activeState = null;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        activeState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        activeState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    activeState = CacheItem.CacheState.PAUSED;
                                }
                                if (activeState != null) {
                                    cacheService.setStatus(uri, activeState);
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    size = currentList.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    boolean available = false;
                                    if (storageReadable) {
                                        if (cacheService != null) {
                                            available = cached.fileName != null &&
                                                    cached.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cached.fileName)).exists();
                                        }
                                    }
                                    if (! available) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        dataUpdated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (storageReadable) {
                                        if (cacheService != null) {
                                            available = cached.fileName != null &&
                                                    cached.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cached.fileName)).exists();
                                        }
                                    }
                                    if (available) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentList != null) {
                AudioCacheService cache = owner.audioCache;
            }
            // The flag is boxed so it fits the task's Object result; onPostExecute unboxes it.
            return new Boolean(dataUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object t) {
            Boolean result = (Boolean)t;
            // The list is redrawn only for a task that was not cancelled and changed at least one
            // record.
            if (! isCancelled() && result) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ************************************************
    // Private methods
    // ************************************************

    private String describeTrack(AudioItem item) {
        // Builds the share text as title, then the non-empty artist, album and year in
        // parentheses, then the URL when the item is remote. With no title the URL alone is used.
        // A non-empty result passes through the listening_to string; otherwise it is empty.
        String sentence = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    sentence = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The details go in parentheses in the order artist, album, year, joined by ", ".
                // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title.concat(" (");
                    if (haveArtist) {
                        title = title.concat(artist);
                        if (haveAlbum) {
                            title = title.concat(", ".concat(album));
                        }
                        if (haveYear) {
                            title = title.concat(", ".concat(year));
                        }
                    } else if (haveAlbum) {
                        title = title.concat(album);
                        if (haveYear) {
                            title = title.concat(", ".concat(year));
                        }
                    } else if (haveYear) {
                        title = title.concat(year);
                    }
                    title = title.concat(")");
                }
                // A shareable URL is appended after a space, so the example becomes "Song (A,
                // 1999) " followed by the URL.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title.concat(" ");
                    }
                    title = title.concat(item.uri);
                }
                sentence = title;
            }
        }

        return sentence.length() > 0 ? getString(R.string.listening_to, sentence) : "";
    }

    private void expandPlaylist() {
        // Expansion runs in the playlist manager. A freshly built playlist with the persisted
        // modes is placed as its current playlist first, then the resource array ids and file name
        // are sent with SAVE_AFTER_EXPANDING set, and the result arrives as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        Intent refreshIntent = new Intent("com.mivorio.alkitab.Audio366493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366493_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio366493/playlist_832659_670689_366493";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio366493_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", fileResID);
        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", titleResID);
        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResID);
        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResID);

        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        refreshIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 the write-settings permission is granted at install time, so only API
        // 23 and later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private String describeRingtoneType(int ringtoneType) {
        int resource = -1;
        // Maps a RingtoneManager type to its display string; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resource = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resource = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resource = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resource);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; otherwise the device has
        // telephony unless its phone type is PHONE_TYPE_NONE.
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private SharedPreferences getPrefs() {
        // Unlike getPreferences, this file name does not depend on the activity class, so any code
        // opening the same name sees the same shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.alkitab." + "AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlaylistActive() {
        boolean result = false;
        // True only when both exist and the service's playlist is the same playlist as this
        // screen's, as isSamePlaylist decides.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private void loadPlaylistFile(long maxAge) {
        // Loading is asynchronous: the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.alkitab.Audio366493.PlaylistManager.action.LOAD", null, this, Audio366493_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to OFF's name; the stored text must be an exact RepeatMode
            // name for valueOf to accept it.
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL; the stored text must be an exact ShuffleMode
            // name.
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isNewHtml(String currentHtml) {
        // True for a non-null URL that differs from the last failed one. Example: after "u" fails,
        // isNewHtml("u") is false and isNewHtml("v") is true.
        return currentHtml != null && ! currentHtml.equals(lastBadHtml);
    }

    private void playTrack(int position) {
        // The playlist cursor moves first, then the item is taken from the adapter. When no
        // adapter or item exists, or no service is connected, nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                // Playback starts at the beginning with auto-resume off, and the play intent names
                // the track index.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
                startService(playIntent);

                // The title view is dropped so setTrackTitle looks it up again; if the service is
                // not bound yet, binding with the same play intent connects it.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter a = recycler.getAdapter();
        // The adapter is created on the first call and only given the new playlist after that;
        // either way the list scrolls back to the row saved under LIST_INDEX.
        if (a == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) a;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play follows the same rule as in playerConnection: only a stopped service, or
            // one paused on another playlist, is told to play.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = TRACK_NONE;
            } else if (playFirstOnConnect) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private void requestWriteSettings(final int type, final int position) {
        // The request is stored before the dialog so the positive path can resume it in
        // onActivityResult. Cancel, back and any other button clear it.
        permissionRequest = type;
        permissionTrack = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = PERMISSION_NONE;
                        permissionTrack = TRACK_NONE;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen opens for this app's package, and request code 50
                        // brings its result back to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.alkitab"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequest = PERMISSION_NONE;
                        permissionTrack = TRACK_NONE;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = PERMISSION_NONE;
                permissionTrack = TRACK_NONE;
            }
        });
    }

    private void saveWithPermission(final int type, final int position) {
        permissionRequest = type;
        permissionTrack = position;

        // Writing the sound needs storage permission too. Without it the user sees a rationale
        // dialog when Android asks for one, or the permission is requested straight away with the
        // sound type as request code. With it the sound is set at once and the pending request
        // cleared.
        boolean haveWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (! haveWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = PERMISSION_NONE;
                                permissionTrack = TRACK_NONE;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequest still holds the type at this point, so the
                                // result comes back under the matching code.
                                ActivityCompat.requestPermissions(Audio366493.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            default:
                                permissionRequest = PERMISSION_NONE;
                                permissionTrack = TRACK_NONE;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = PERMISSION_NONE;
                        permissionTrack = TRACK_NONE;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case RINGTONE_SET:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_SET:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SET:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = PERMISSION_NONE;
            permissionTrack = TRACK_NONE;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. commit
            // writes synchronously, so the values are on disk before the activity pauses further.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366493.PlaylistManager.action.SAVE", null, this, Audio366493_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its static current playlist, so this screen's playlist must be placed
        // there before the SAVE request starts.
        Audio366493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The new mode goes to the service, the local playlist, the icon and preferences in that
        // order, then the toast is shown when a message was given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local playlist immediately; switching to
            // SEQUENTIAL only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled separately only when hasSameOrder says it differs from
            // ours. Otherwise the shuffle above already covers it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds its own list, it is shuffled separately only if
                // hasSameOrder says its order differs from the local one.
                boolean same = false;
                if (playlist != null) {
                    same = serviceList.hasSameOrder(playlist);
                }
                if (! same) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is simply handed over. Otherwise the service's
        // list is compared with the activity's playlist field; when they differ and isSamePlaylist
        // also says they are different playlists, the method returns without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (! current.isEqualTo(playlist)) {
                    if (! current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item, then by URI. Example: a track at index 2 now at index 5 makes index 5
                    // current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task fields are cleared at once, and the dialog swap is posted so it runs on the
        // handler's thread whichever thread delivered the result.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    // DownloadResult.empty() is compared by identity, so only that exact
                    // instance, or null, means "no metadata". Any other result is treated as
                    // fetched data.
                    if (result != null && result != DownloadResult.empty()) {
                        // With fetched data, a non-empty song title goes below the playlist title
                        // after a blank line. Example: "Radio" and "Tune" give "Radio", an empty
                        // line, then "Tune". The statistics text gives online or offline status,
                        // listeners, peak, maximum and bitrate, one per line.
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + cr + cr + result.getSongTitle() : item.title;
                        shoutcastInfo = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                cr + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                cr + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                cr + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                cr + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied, so their dialog sections are hidden for
                    // these results.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then updated, so each message replaces
            // the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is only remembered; onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void startSetRingtone(int position, int type) {
        // Setting a sound needs mounted external storage. Live streams are refused, and a
        // ringtone, though not a notification or alarm sound, is refused when hasTelephony
        // returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, describeRingtoneType(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean proceed = true;
                        if (! hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                proceed = false;
                            }
                        }
                        if (proceed) {
                            // The ringtone service receives the item, the playlist folder for
                            // asset paths and the sound type; it reports back through the
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            // Nothing is done until the time view has been found, since there is nothing to make
            // visible again.
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared as well, so a menu created later does not restart the
        // animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    void updateControls() {
        // The seek bar is looked up again on every call; without one, no control is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are active only when the service plays this screen's playlist. A prepared
        // player sets the seek range from its duration and shows position and total as formatted
        // times, with -1 shown as 0:00.
        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when none is cached or the placeholder is
                // showing, so a message such as an error is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();

                String current;
                if (position != -1) {
                    seekBar.setProgress(position);
                    current = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);

                int duration = audioService.getDuration();

                String total;
                if (duration != -1) {
                    total = TimeFormatter.format(duration);
                } else {
                    total = "0:00";
                }
                setTotalTime(total);

                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only touches by the user seek the player, and only while this playlist is active;
            // the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = COLOR_NONE;
            // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when the player is playing this screen's playlist; otherwise
        // the play button shows.
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = COLOR_NONE;
            // SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current
            // icon and switches it to the active colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int swatchColor) {
        // With no swatch the active colour is the toolbar theme's text colour, otherwise the
        // swatch itself. The inactive colour is derived from it through the theme, falling back to
        // the active colour when the theme attribute is unset.
        if (swatchColor == COLOR_NONE) {
            int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resource);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resource);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        // Transport buttons and time and title texts take the active colour; the shuffle and
        // repeat indicators take the inactive colour until updateShuffleIcon and updateRepeatIcon
        // apply their modes.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }
}
