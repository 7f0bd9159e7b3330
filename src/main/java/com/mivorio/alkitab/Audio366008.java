/*
 * Shows one audio playlist in a RecyclerView with transport, seek, shuffle and repeat controls,
 * playing it through a bound AudioService while a bound AudioCacheService tracks cached files. The
 * playlist is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio366008_PlaylistManager, which answers with local broadcasts; playback changes also arrive
 * as local broadcasts. onStart binds both services and registers the receivers and onStop undoes
 * that, so service references may be null or stale. Most actions first check isSamePlaylist,
 * because the service may be playing another list. Modes persist in shared preferences, and
 * context-menu actions set sounds, share, cache or show track details.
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
import android.widget.AdapterView;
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
 * Main entry point for the audio activity.
 */
public class Audio366008 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delay between seek-bar refreshes while playing: updatePlayerUi schedules progressRunnable
     * with it, and the runnable reposts itself with the same delay until playback stops, so the
     * bar and elapsed time move once per second.
     */
    private static final int SEEK_UPDATE_MILLISECS = 1000;

    /**
     * Codes 1 to 3 serve twice: as the code passed to requestPermissions and as the value kept in
     * pendingRequestCode. setRingtoneWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in that order.
     */
    private static final int REQUEST_MARSHMALLOW_RING_PERM = 1;
    private static final int REQUEST_MARSHMALLOW_NOTIFY_PERM = 2;
    private static final int REQUEST_MARSHMALLOW_ALARM_PERM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMS = 50;

    /**
     * Managed dialog ids: showing the progress dialog starts a details fetch in onPrepareDialog,
     * and the fetched content is then shown in the details dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means not yet looked up; onCreate resolves it once through AppInfo, and both share
     * actions use it to name the app when a track yields no text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Both pending fields hold one sound request while a permission dialog or the settings screen
     * is open; -1 means none. Every outcome, whether grant, denial or cancel, resets them to -1,
     * and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;    // return code for permission request
    private int pendingRequestTrack = -1;   // pending track for ringtone / sound
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when no title view was found; compared with the
     * no_track string to decide whether a new title may replace it, and saved as StatusText across
     * recreation.
     */
    private String currentTitle;
    /**
     * One Toast reused by showToast, so toggling a mode several times replaces the message in
     * place instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * The three receivers exist only between onStart and onStop; a non-null field tells onStart
     * the receiver is already registered, and onStop sets each back to null after unregistering
     * it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; a cancelled pass
     * leaves the list unredrawn.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Created together with the activity, so it posts to the main thread's looper; fetch callbacks
     * use it to change dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Tints for enabled and disabled controls; applyToolbarTheme replaces both in onCreate and
     * again when a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set when the playback service connects and cleared only in onDestroy, so between onStop and
     * a reconnection it still points at the last connected service; most uses null-check it.
     */
    private AudioService audioService;

    /**
     * serviceBound is true once connected; serviceBinding is true from the bindService call until
     * onStop. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection the activity takes the service object from the binder, redraws the player
     * views, and reconciles playlists: it adopts the service's copy when both are the same list,
     * hands over its own when the service has none, and leaves a different non-empty list alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The cast requires the binder to be a ServiceBinder whose serviceRef holds an
            // AudioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Drawn before reconciling, so the controls reflect the service at once; if the
            // service holds another list, updatePlayerUi shows the idle no_track state.
            updatePlayerUi();
            isSeekTrackingEnabled();

            // A paused service on this playlist is shown by blinking the elapsed-time text;
            // AudioServiceReceiver starts and stops the blink on later state changes.
            if (Audio366008.this.audioService != null && isCurrentPlaylistPlaying() &&
                    Audio366008.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // if we have a loaded playlist, then we need to pass that on to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist counts as nothing loaded. A different
                // non-empty list is left untouched, so connecting never interrupts another
                // playlist's playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // The adapter switches to the service's object too, so rows show the
                        // service's current index and state.
                        PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has nothing, so pass ours
                    audioService.setPlaylist(playlist);
                    // startPosition goes back to 0 whenever the service is handed a playlist, here
                    // as at every other setPlaylist call in this activity.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // A track requested through the launching intent is played once, under the same
                // rule as in refreshPlaylistView, and then cleared to -1, so a later reconnect does
                // not replay it. Clearing refreshOnResume keeps the two triggers from both firing.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Cases: service stopped, play the track; paused on another list, play it;
                    // paused on this list or already playing, leave playback as it is. Example:
                    // autoPlayTrack 3 with the service paused on this list leaves it paused and
                    // only clears the request.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    // A pending refresh starts track 0 here without the stopped-or-paused test
                    // that refreshPlaylistView applies.
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // Mode icons are drawn from the stored preferences, which adopting the service's
            // playlist does not change.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheServiceHandle cacheServiceHandle;
    /**
     * On connection the cache service is pointed at its data file, this screen's own cache file is
     * merged in, and a PlaylistSyncTask pass starts to bring cache records in line with stored
     * files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both calls happen before the sync task starts, so the task reads the cache records
            // they leave behind.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio366008_cache.dat");
            syncTask = new PlaylistSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            syncTask.activity = Audio366008.this;
            syncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // With the service gone, isCachedFileAvailable returns false; the download, cache and
            // erase menu actions fall back to intents for AudioCacheService, while stop-caching
            // does nothing.
            cacheBound = false;
            cacheServiceHandle = null;
            audioCacheService = null;
            isAutoPlayEnabled();
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content of the details dialog. The fetch callbacks fill these fields, onPrepareDialog
     * displays them, and onSaveInstanceState with onCreate carries them across recreation;
     * showingTrackInfo stays true until the dialog is dismissed.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched: set by the track-info menu action, read when the
     * progress dialog is prepared, cleared when a fetch finishes or is cancelled, and saved as
     * GettingTrackInfo so onCreate treats recreation as restoring the dialog.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last live-stream URL whose metadata fetch failed; isNewUrl compares against it so that
     * stream is not fetched again. volatile makes a write from a callback thread visible to reads
     * on the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by whichever of the service connection and refreshPlaylistView first sees both a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records that the refresh spinner should show once the options menu exists,
     * refreshNeeded decides whether the refresh item stays in the menu, and playlistExpandable
     * selects the load-or-expand path; all three are saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * Requests a start from track 0 once a service and playlist are both available; cleared after
     * use and set false in onCreate.
     */
    private boolean refreshOnResume;
    private TextView statusView;
    private TextView titleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blinker tick, so statusView alternates between visible and invisible;
     * stopBlinking forces it back to visible.
     */
    private boolean blinkOn = false;
    /**
     * The tick does nothing while the time view has not been looked up yet.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (statusView != null) {
                        statusView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    private View trackInfoView;
    /**
     * This activity's copy of the playlist. It is replaced when the manager reports a load or
     * expansion, and after reconciliation it may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * notificationEnabled, shareEnabled, ringtoneEnabled and alarmEnabled gate the context-menu
     * entries and are checked again when an entry is chosen; shareAsAction decides whether the
     * toolbar share item is kept.
     */
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    private static boolean isSeekTrackingEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean isRefreshOnPlayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Formats a seek position with TimeFormatter; the same formatting is used for elapsed and
     * total time.
     */
    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The field is read once into a local because the sync task calls this from its background
     * thread while onServiceDisconnected may clear the field on the main thread. A null or empty
     * file name counts as not available.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The seek bar is looked up again when onStop has cleared it; the time text is reset even if
     * no bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both icons follow the values in shared preferences, not the playlist's own mode fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current
     * track selected when the service is playing the same playlist.
     */
    private void syncServicePlaylist(final Playlist newList) {
        // Nothing happens without a service or a new list. When the service has a playlist, the
        // new list's current index is chosen before the hand-over; a service without a playlist
        // simply receives the new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds exactly this activity's old list, no index is
                // carried; if it holds some unrelated list, the method returns and the service
                // keeps that list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as the same
                    // item and then by URI. Example: service index -1 with its current item at
                    // position 6 of the new list gives 6; an index the new list rejects leaves its
                    // own index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so savePlaylistPosition later stores it with the
                // list.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles playback broadcasts. Each one is ignored unless the service holds this activity's
     * playlist, so another list's playback never alters these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must name a PlaybackState constant exactly, since valueOf throws
                // for any other string.
                String stateStr = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        // Preparing shows the pause button and resets the progress and elapsed
                        // time to zero, with the service's now-playing text as title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped blanks a real title but leaves the no_track text in place, and
                        // shows the play button.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (currentTitle != null &&
                                !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isRefreshOnPlayEnabled();
                        // Playing redraws everything through updatePlayerUi, which also schedules
                        // the one-second progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink that marks the paused
                        // state.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so they reflect the new service
                // state.
                RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position broadcasts are applied only while the seek bar is known; after onStop
                // it is null and the position is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isSeekTrackingEnabled();
                return;
            }
            if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and the title already shows something other than no_track;
                // for example, text Song arriving while stopped with title Old sets an empty
                // title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && currentTitle != null
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only an ERROR broadcast carrying a message changes the view here, putting the
            // message in the title slot; TRACK_CHANGED is registered but causes no change in this
            // receiver.
            if (!"com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.alkitab.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing for now
            } else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action)) {
                // do nothing for now
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace this activity's playlist
     * with the manager's current one, NOT_LOADED falls back to expansion, and an expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced, because it compares against the old
                // list: true when the service has no playlist or the same one, false with no
                // service or a different list.
                boolean playingThisPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences first and written onto the loaded list, so a
                // loaded file does not replace the modes currently in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // copy over the playlist, retaining the modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the load path saves here; the expansion path has the manager save
                    // through the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isRefreshOnPlayEnabled();
                    updatePlayerUi();
                    isSeekTrackingEnabled();

                    // As on connection, a paused service on this playlist restarts the blink.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            if ("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no saved playlist loaded, the list is rebuilt by expansion, whose result is
                // handled as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playingThisPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // copy over the playlist, retaining the modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner is hidden even when no playlist was produced, ending the refresh
                // started by expandPlaylist.
                hideRefreshAction();
                return;
            }
            // Only ERROR is acted on; its STATUS extra must name a PlaylistStatus constant, and
            // only ERROR_EXPANDING has a visible effect, hiding the spinner.
            if (!"com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Background pass that brings the cache service's records in line with stored files and with
     * what the service is playing. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then. The activity's playlist and cache service are
     * copied to locals once at the start.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio366008 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist localList = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;

            // Set by every record update in the pass, so one true result triggers a single redraw
            // at the end.
            boolean anyChanges = false;
            if (localList != null && cacheService != null) {
                // Storage is checked once per pass. Every item is judged against the same
                // snapshot.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a service, play states are corrected and queued downloads restarted as
                // well; without one, only file presence is checked.
                if (activity.audioService != null) {
                    // If we have a service, then the current track status is relative
                    // to the service's current track, not the current click selection
                    boolean samePlaylists = localList.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, no item of this list is current, so
                    // their PLAYING or STREAMING records are reset to STOPPED below.
                    AudioItem current = (samePlaylists) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = localList.size();
                    // The loop stops early once onStop cancels the task.
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = localList.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (cacheService.isTracked(url)) {
                                // first check whether this is a cached item that we have downloaded
                                CacheItem ci = cacheService.getCacheItem(url);
                                // A downloaded item counts only while storage is readable and its
                                // file still exists. Otherwise its flag is cleared, even if the
                                // file is present but storage cannot be read.
                                if (ci.downloaded) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(ci.fileName)) {
                                        cacheService.setDownloadedFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is not set: a present
                                    // file on readable storage sets the flag, otherwise the state
                                    // goes back to NONE. Either way the pass counts a change.
                                    boolean stillCached = storageReadable && activity.isCachedFileAvailable(ci.fileName);

                                    // second verify the file is still there
                                    if (stillCached) {
                                        cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                // re-establish any queued downloads
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads restart only while downloading is allowed, and
                                // only for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // If we are in the middle of play, we need to check whether this
                                    // item is still current
                                    if (!samePlaylists || !isCurrent) {
                                        // Leftover PLAYING or STREAMING records on any item that
                                        // is not the service's current one become STOPPED.
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current item's record is rewritten from the service even if it
                            // already matches, so a playing or paused current track always makes
                            // the pass report a change and redraw the list.
                            if (samePlaylists && isCurrent) {
                                // If the item is currently playing, then make sure it is set properly
                                if (activity.audioService.isPlaying()) {
                                    cacheService.setStatus(url,
                                            (activity.audioService.isStreaming()) ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same downloaded-flag and DOWNLOADED-state checks run,
                    // but play states and queued downloads are left as they are.
                    int count = localList.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = localList.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isTracked(url)) {
                                // first check whether this is a cached item that we have downloaded
                                CacheItem ci = cacheService.getCacheItem(url);
                                if (ci.downloaded) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(ci.fileName)) {
                                        cacheService.setDownloadedFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = storageReadable && activity.isCachedFileAvailable(ci.fileName);

                                    // second verify the file is still there
                                    if (stillCached) {
                                        cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (localList != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled pass leaves the list as it is.
            if (!isCancelled()) {
                boolean resultChanges = ((Boolean) result).booleanValue();
                if (resultChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the event name audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text such as "Song (Album, Artist)" plus the URL when it can be shared. An
     * untitled track uses its URL alone. A non-empty result is wrapped in the listening_to string;
     * with neither title nor URL the result is empty.
     */
    private String describeTrack(final AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            // An untitled track takes its URI as is; hasShareableUri is consulted only for titled
            // tracks.
            if (title == null || title.length() <= 0) {
                // Without a title, fall back to the url.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are joined with commas inside parentheses. Examples: album A,
                // artist B and year 2001 give Title (A, B, 2001); artist B with year 2001 gives
                // Title (B, 2001); no album, artist or year leaves the title bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;

                // A shareable URI follows the text after one space.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Null or empty messages are ignored; one Toast is reused so its text is replaced in place.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each menu item's id carries the row position and its group id the action, which
        // onContextItemSelected reads back: 6 details, 1 ringtone, 2 notification, 3 alarm, 4
        // share. The details entry needs a non-null track, the others only a valid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasPhoneService returns true, that is, when the
            // device reports some phone type or has no TelephonyManager.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the row in this activity's playlist and, when a service exists and the adapter has
     * an item at that position, gives the service this playlist and sends a play intent with the
     * index. Without a service only the selection changes; the same play intent is used to bind
     * the service when it is not bound.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter only to confirm the row exists; the service receives
        // the index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            // If the service is not bound to us, then we need to bind to it
            if (!serviceBound) {
                // serviceBinding is set before bindService, so onStart does not bind a second time
                // and onStop unbinds even if the connection has not arrived yet.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // It is already bound to us, read the current state
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // A null view is ignored, and a view whose id matches no control falls through every
        // branch.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands over this activity's list and starts its selected index, or 0 when there
            // is no playlist; it does nothing until the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist; otherwise
            // they move this list's selection and redraw the rows without starting playback, or
            // warn when there is no playlist.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change announced with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the player state
     * and selected index in this activity's private preferences; refreshPlaylistView scrolls back
     * to listIndex. commit writes synchronously, and nothing is stored without a layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step of setting a sound: checks storage write permission. When granted, it calls
     * setAsMedia at once with the RingtoneManager type matching the request code; otherwise it
     * asks, directly or after an explanation dialog, and onRequestPermissionsResult finishes with
     * the stored pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;

        int required = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (required != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                // The dialog's OK and Cancel buttons share this listener; only BUTTON_POSITIVE
                // requests the permission, any other button clears the pending request.
                showPermissionDialog(title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Use the return value so we know which requested set this is for
                                        ActivityCompat.requestPermissions(Audio366008.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_MARSHMALLOW_RING_PERM:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_MARSHMALLOW_NOTIFY_PERM:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_MARSHMALLOW_ALARM_PERM:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request has been handled, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Explains why the write-settings grant is needed; OK opens the system screen for this
     * package, whose return reaches onActivityResult with REQUEST_SYSTEM_SETTINGS_PERMS, and any
     * other choice or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.alkitab");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Last step of setting a sound: requires mounted external storage, a playlist, a valid
     * position, a non-live track and, for ringtones, a phone-capable device, showing a toast for
     * each failure. It then starts SetRingtoneService with the item, playlist folder and
     * RingtoneManager type.
     */
    private void setAsMedia(final int position, int setAs) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getMediaTypeName(setAs));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && setAs == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // pass the folder for assets along with the item
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", setAs);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String errorStr = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(setAs));
            Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for messages; only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException.
     */
    private String getMediaTypeName(final int setAs) {
        int resId;
        if (setAs != RingtoneManager.TYPE_ALARM) {
            switch (setAs) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + setAs);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; INVALID_POSITION and
        // unknown groups go to the superclass.
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:     // ringtone
                    if (ringtoneEnabled) {
                        // Sound requests first need the write-settings grant and then storage
                        // permission. Example: from Build.VERSION_CODES.M on, without the grant,
                        // choosing ringtone for row 5 stores code 1 and track 5 and opens the
                        // explanation dialog; returning with the grant makes onActivityResult call
                        // setRingtoneWithPermission(1, 5).
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_MARSHMALLOW_RING_PERM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_MARSHMALLOW_RING_PERM, index);
                        }
                    }
                    return true;

                case 2:     // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_MARSHMALLOW_NOTIFY_PERM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_MARSHMALLOW_NOTIFY_PERM, index);
                        }
                    }
                    return true;

                case 3:     // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_MARSHMALLOW_ALARM_PERM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_MARSHMALLOW_ALARM_PERM, index);
                        }
                    }
                    return true;

                case 4:     // share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String msg = describeTrack(track);
                                // A track that yields no text is shared as the listening_to
                                // message naming the app.
                                String extraText = (msg.length() == 0) ?
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId)) :
                                        msg;

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;

                case 6:     // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The fetch itself starts when the progress dialog is prepared, which
                            // reads pendingItem.
                            pendingItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;

                case 11:    // download and play this track
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with an equal code, getService would return an earlier
                            // matching PendingIntent, because extras do not count when
                            // PendingIntents are matched.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentList = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio366008_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
                            }
                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play request as an extra.
                            Intent loadIntent = Audio366008_PlaylistManager.createLoadIntent(this,
                                    "Audio366008_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pi != null) {
                                // The PendingIntent that plays this index goes to the bound cache
                                // service with the download; when unbound, the same request is
                                // sent as a DOWNLOAD intent with autoplay set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case 12:    // cache track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Cache-only downloads go straight to the bound service or, when
                            // unbound, through a DOWNLOAD intent with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13:    // stop caching
                    // Stopping a download needs the bound service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;

                case 19:    // erase cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Erasing goes to the bound service or, when unbound, through a DELETE
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                // Both play groups start the row exactly as tapping it does.
                case 14:    // play
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 18:    // reset the track's position
                {
                    if (audioService != null && playlist != null) {
                        // The service seeks to 0 only when the row is its current track in this
                        // same playlist; the row's stored progress is reset whenever the cache
                        // service is bound. The rows are redrawn only if something was reset.
                        boolean doRefreshAdapter = false;
                        boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylists && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            doRefreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            doRefreshAdapter = true;
                        }
                        if (doRefreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case 16:    // pause playing
                {
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist; for any other row the choice is accepted and does nothing.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylists && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                }

                case 17:    // stop playing
                {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylists && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // onCreate builds the controls, restores saved state and then gets the playlist one of
        // three ways: from the manager's saved file when expandable, directly from resource arrays
        // when not, or by waiting for the manager's broadcast when it is already loading or
        // expanding.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366008_activity_title);

        // The controls come from a ViewStub; NO_ID as the inflated id keeps the id given in the
        // music_controls layout itself.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicView = musicStub.inflate();
            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; onCreate and later redraws use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the details dialog was showing or a details fetch was pending at save time; it
        // changes the accepted file age below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The last failed stream URL is restored so a recreated activity still skips that
            // fetch.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before any service state arrives.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the AutoPlayTrack extra, -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;
        // A load or expansion already running reports through its broadcast, so no second request
        // is started.
        if (!Audio366008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio366008_track_types,
                    R.array.Audio366008_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
                // widening to long; 0 is passed instead when the details dialog is being restored.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliSecs = 0;
                }

                loadPlaylistFile(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the modes from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio366008/playlist_832659_670689_366008";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio366008_track_files,
                        R.array.Audio366008_track_titles,
                        R.array.Audio366008_track_descriptions,
                        R.array.Audio366008_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // The playlistExpandable was loaded in the saved state, so don't
            // reload it.
            if (savedInstanceState == null) {
                // With no saved state the expandable flag is computed here; with saved state it
                // was restored above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio366008_track_types, R.array.Audio366008_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the spinner now, or once the options menu exists.
            if (Audio366008_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Gives the adapter the current playlist, creating it on first use, scrolls to the saved row,
     * and when a service is connected handles a pending autoplay track or refresh: a stopped
     * service, or one paused on another list, starts playing; otherwise the request is only
     * cleared.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio366008);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (newAdapter != null) {
                newAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (refreshOnResume) {
                    boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                        playTrack(0);
                    }
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent, so
     * the manager has it when handling the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366008.PlaylistManager.action.SAVE", null,
                this, Audio366008_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366008_playlist.json");
        Audio366008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the manager to load the saved JSON file if it is within the given age;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366008.PlaylistManager.action.LOAD", null,
                this, Audio366008_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
                "Audio366008_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // A running details fetch is cancelled, interrupting its thread if needed, and the pending
        // item dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Managed dialogs are created once and then reused; onPrepareDialog refreshes their
        // content each time one is shown.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Dismissing the dialog either way clears showingTrackInfo, so it
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a new one; with no task running the cancel does nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progress;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, server status, description) shows its
                // heading, divider and text only for a non-empty value. Example: an empty artist
                // hides all three artist views; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView vScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (vScroll != null) {
                                vScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        vScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                // The item is held in a final local because the callbacks clear pendingItem before
                // they use the item.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // Live streams use MetadataFetchTask, asset tracks use AssetInfoTask on an
                    // asset file descriptor, and every other item uses StreamMetadataTask on its
                    // URI.
                    if (requestedItem.type.isLiveStream()) {
                        // Skip the fetch when we already know it failed for this URL
                        if (isNewUrl(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            MetadataFetchTask.Listener cbak = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataFetched(final DownloadResult result) {
                                    onTrackInfoLoaded(requestedItem, result);
                                }

                                @Override
                                public void onMetadataFailed() {
                                    // A failure records the URL, so opening details for the same
                                    // stream again shows only the item's own title and description
                                    // without fetching.
                                    lastFailedUrl = requestedItem.uri;
                                    onTrackInfoLoaded(requestedItem, DownloadResult.empty());
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(cbak);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{requestedItem.uri});
                        } else {
                            onTrackInfoLoaded(requestedItem, DownloadResult.empty());
                        }
                        break;
                    }

                    pendingItem = requestedItem;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(final String title, final String artist, final String album, final String year) {
                            // The dialog changes are posted to the handler, so they run on the
                            // main thread whichever thread delivers the callback.
                            infoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    // An empty fetched title falls back to the item's title; the
                                    // server status section stays empty for non-live tracks.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = requestedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            onTrackInfoLoaded(requestedItem, DownloadResult.empty());
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        infoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder music and
                            // URI a.mp3 open music/a.mp3, while an empty or missing folder opens
                            // the URI as is.
                            String assetPath = requestedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task state is cleared, the
                            // progress dialog removed, and the failure path still shows the
                            // details dialog with the item's own title and description.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                            cb.onTrackInfoFailed();
                        }
                        break;
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(cb);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{requestedItem.uri});
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Shared completion for live-stream results and for every failure. It clears the fetch state
     * at once, then on the main thread fills the dialog fields and shows the dialog.
     * DownloadResult.empty() is compared by identity and yields the item's title alone with no
     * server status.
     */
    void onTrackInfoLoaded(final AudioItem item,
                                   final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String titleText = "";
                        String sep = System.getProperty("line.separator");
                        String name = result.getSongTitle();
                        // The song title goes below the item title after a blank line, for example
                        // Radio, a blank line, then Song.
                        if (name.length() > 0) {
                            titleText = item.title + sep + sep + name;
                        } else {
                            titleText = item.title;
                        }

                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast = getString((result.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = titleText;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always left empty on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastFailedUrl, so before any
     * failure every non-null URL is new.
     */
    private boolean isNewUrl(final String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // result marks the item as handled; false passes it to the superclass. Repeat items need a
        // playlist, shuffle items do not.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.share: {
                String msg = "";
                // With a prepared service the now-playing text is shared, unless empty or equal to
                // no_track, followed by the current item's shareable URI; otherwise this list's
                // selected track is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeTrack(currentItem);
                    }
                }

                String extraText = (msg.length() == 0) ?
                        getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameId)) :
                        msg;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list scrolls back
                // to it.
                savePlaylistPosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                result = false;
                break;
        }
        return (result) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshInProgress, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // No menu item yet; show it once the options menu is created.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when present and clears the pending request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Starts a fresh expansion: the manager first receives a playlist built from the expander
     * settings alone (path, modes, owner), then an EXPAND intent with the four resource array ids,
     * the file name and SAVE_AFTER_EXPANDING set. The spinner shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366008.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366008_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio366008/playlist_832659_670689_366008";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio366008_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366008_track_files);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366008_track_titles);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366008_track_descriptions);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366008_track_types);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
                "Audio366008_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause, so refreshPlaylistView can restore it
        // later.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keep this consistent with onOptionsItemSelected
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the stored mode each time the menu opens; a repeat
        // mode other than ALL_TRACKS or ONE_TRACK checks the Off entry.
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item is pinned to the toolbar when shareAsAction is set and removed otherwise.
        // The refresh item is kept only when refreshNeeded is set, and a spinner requested before
        // the menu existed is shown now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // only show the 'refresh' item for expandable playlists
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366008_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout after the superclass handles the
        // delayed load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        // Saves everything onCreate reads back: the pending details item, last failed URL, dialog
        // content and scroll, spinner and refresh flags, and the title. onRestoreInstanceState
        // adds nothing.
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastFailedUrl);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is read from the live dialog only while it is showing; otherwise
        // no scroll is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View vScroll = trackInfoView.findViewById(R.id.scrollview);
            if (vScroll != null) {
                trackInfoScrollY = vScroll.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expandable playlist follows the manager's last recorded status: EXPANDED
        // starts another expansion, SAVED reloads the file with the one-day age, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus listStatus = Audio366008_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that this instance is being retained across a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar's background unchanged; the text color is always
        // passed on, and -1 there makes applyToolbarTheme fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * The elapsed-time view is also the view that blinks, so this lookup is what lets stopBlinking
     * and the blink tick act on it.
     */
    private void setCurrentTimeText(final String newTime) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.time_current);
        }
        if (statusView != null) {
            statusView.setText(newTime);
        }
    }

    private void setTotalTimeText(final String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * currentTitle is updated even when the title view is missing, so the saved state still
     * carries the latest text.
     */
    private void setTrackTitle(final String text) {
        currentTitle = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Visibility is forced back on because the blink may stop while the view is hidden; nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && statusView != null) {
            blinker.stop();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. When it holds this playlist the bar is enabled; a
     * prepared service sets max and position, fills the title only if none is shown, schedules
     * polling while playing, and a seek listener is installed. Otherwise everything resets to an
     * idle no_track state.
     */
    void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null ||
                            currentTitle == null ||
                            currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    // A position or duration of -1 from the service shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    int total = audioService.getDuration();
                    timeText = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, SEEK_UPDATE_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar,
                                                          final int progress,
                                                          final boolean fromUser) {
                                // Only user drags seek, and only while the service still holds
                                // this playlist; the time text follows the drag either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(formatTime(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once per second, updating bar and elapsed text, and reposts itself only
     * while playing, so polling ends by itself after pause or stop or once onStop clears the bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, SEEK_UPDATE_MILLISECS);
                    }
                    return;
                }
                isSeekTrackingEnabled();
            }
        }
    };

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is requested and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Modes use this named shared-preferences file, separate from the activity-private preferences
     * that hold the scroll position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Modes live in the shared "com.mivorio.alkitab.AudioActivity" preferences, under REPEAT_MODE
     * and PLAYLIST_MODE. Defaults are OFF and SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, since valueOf throws otherwise;
            // the playlist and service fallbacks apply only when no preferences object is
            // returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it on SHUFFLE, then to the service's playlist,
     * shuffling that one only when its order differs from this one's. When both fields hold the
     * same object, hasSameOrder is true and it is not shuffled twice. The mode is then drawn,
     * stored and announced.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Our own copy was already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted active.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode, then to this playlist, then redraws,
     * stores and announces it.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    protected void onStart() {
        // Binds the playback service with a START intent unless already bound or binding, binds
        // the cache service, registers the three local receivers when missing, and redraws the
        // controls from whatever state is known.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.alkitab.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bindService result becomes cacheBound, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366008.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the sync task, unbinds both services, unregisters the receivers, and
        // drops cached views so they are looked up again later.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio366008_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        titleView = null;
        seekBar = null;
        // Runs after seekBar is cleared but with statusView kept, so the time text is left
        // visible.
        stopBlinking();

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null
                || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument;
     * cancelling the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * fallbackColor -1 takes the active color from the toolbar theme's text color, or keeps the
     * current one when there is no toolbar theme; any other value becomes the active color. The
     * inactive color starts equal to it and is derived from the theme when one exists. Transport
     * buttons and times get the active tint, mode icons the inactive one.
     */
    private void applyToolbarTheme(int fallbackColor) {
        int toolbarTextColor = fallbackColor;
        if (toolbarTextColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = fallbackColor;
        }

        inactiveColor = activeColor;
        // Derive the inactive color from the toolbar theme when there is one
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // The stored track is used, not anything from the result; an empty or denied result does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_MARSHMALLOW_RING_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_MARSHMALLOW_NOTIFY_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_MARSHMALLOW_ALARM_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Back from the write-settings screen: with the grant now present and a request pending,
        // it continues to the storage-permission step; without the grant the request is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS_PERMS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
