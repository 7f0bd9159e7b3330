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
 * The activity is its own click listener for the control panel buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio366461 extends MivorioActivity implements View.OnClickListener,
                                                    PlaylistAdapter.ItemClickListener,
                                                    PlaylistAdapter.ContextMenuListener {

    /** Request code used for the write settings screen */
    private final static int REQUEST_CODE = 50;

    private static boolean reuseFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The id of this app */
    int appId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) kept across the asynchronous permission
     * steps, since the dialogs, the settings screen and the permission callback all return later;
     * -1 means no request is in progress and every path resets it.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index of the track to set as a sound, kept alongside pendingRequest and cleared to
     * -1 with it.
     */
    private int pendingIndex = -1;

    /** The current player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for repeat/shuffle updates. */
    private Toast toast = null;

    /** Color for the main UI */
    private int accentColor = 0xdfffffff;
    /**
     * Dimmed counterpart of accentColor, recomputed in applyToolbarTheme and used for inactive
     * shuffle and repeat indicators.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Only written when onToolbarSwatchReady gets a background other than -1, and then used to
     * paint the control panel.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether the service text
     * may replace it.
     */
    private String statusText;

    /** The service */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; together with
     * serviceBinding it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, covering the gap before
     * onServiceConnected arrives.
     */
    private boolean serviceBinding = false;

    /** The cache service */
    private AudioCacheService cacheService;
    private CacheServiceHandle cacheHandle;
    /**
     * Takes the return value of bindService in onStart, so it is true as soon as the bind request
     * is accepted, before cacheService is set; onStop unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a scan never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /** Broadcast receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop cycle registers it exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored by a posted scrollTo after the dialog lays
     * out and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo or by the TrackInfoTask listener, survive
     * recreation through the saved bundle, and each non-empty one makes its section visible in the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a fetch
     * is pending, and it is saved as a Parcelable so a recreated activity reloads the playlist
     * immediately.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch gave the empty result; differsFromLastBad
     * uses it so asking again for that stream shows the basic info without another fetch. It is
     * volatile because it is written from posted callbacks and read when fetches start.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; it decides between
     * loading through the manager and building the playlist directly, and gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean expandable;

    /**
     * When set, track 0 is played as soon as both the service and the playlist are present;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so its posts run on the main thread; fetch callbacks use it to
     * add and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    /** The last known display rotation */
    private int lastRotation = -1;

    /** Track to start playing once the service is connected */
    private int autoPlayTrack = -1;

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check and so rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /** Layout manager for the recyclerview */
    protected LinearLayoutManager layoutManager;

    /** The refresh action */
    private MenuItem refreshItem;

    /** If true, start the refresh progress once the action is available */
    private boolean refreshPending;

    /** If true, the refresh action is shown */
    private boolean needRefresh;

    /** If true, show track info dialog */
    boolean showingTrackInfo;

    /** Current playlist */
    private Playlist playlist;

    /**
     * playButton and pauseButton are looked up lazily; setPlayingUi keeps exactly one of them
     * visible whenever both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Status line. Contains track title. */
    private TextView titleView;

    /** Holds current track time */
    private TextView currentTimeView;

    /** Holds total track time (if known) */
    private TextView totalTimeView;

    /** If true, show the set ringtone option */
    private boolean showRingtoneOption = true;

    /** If true, show the set notification sound option */
    private boolean showNotificationOption = true;

    /** If true, show the set alarm sound option */
    private boolean showAlarmOption = true;

    /** If true, show the share option */
    private boolean showShareOption = true;

    /** If true, show the share icon */
    private boolean showShareIcon = true;

    /**
     * Looked up again in refreshPlayerUi and nulled in onStop; its maximum is the service's track
     * duration and its progress the service's position, in the same units TimeFormatter formats.
     */
    private SeekBar seekBar;

    /** If true, the next blink makes currentTimeView visible */
    private boolean timeVisible = false;

    /**
     * Handle connect and disconnect to the service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // null checks that follow cover a get() that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing first lets the seek bar, times and buttons reflect whatever the service
            // is already doing before playlists are reconciled.
            refreshPlayerUi();

            // A service already paused on this playlist makes the current time blink, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Synchronize the service playlist with the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSamePlaylist matches, its
                // instance is adopted so the list shows the service's current index and state; a
                // different non-empty playlist is left playing untouched; a missing or empty one
                // is replaced by this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoResume false accompany every hand-over of a
                        // playlist to the service in this activity.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on another playlist; a playing service, or one paused on
                    // this playlist, is left alone. The request is consumed either way, so it
                    // fires at most once.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Drawn from the saved preferences rather than from either playlist, so the indicators
            // match what the next toggle will read.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // can find a service yet still need to bind.
            serviceBound = false;
        }
    };

    /**
     * The audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected and this screen's own cache file merged into it before
            // the sync task starts, so the scan sees the merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio366461_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the file check through this reference
            // from its background thread.
            cacheSyncTask.activity = Audio366461.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes the direct cache calls in the context menu fall back to
            // intents sent to AudioCacheService.
            cacheBound = false;
            cacheHandle = null;
            cacheService = null;
        }
    };

    /**
     * Blinks the current time while the audio is paused
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick shows or hides the current time and flips timeVisible, so successive ticks
        // alternate; resetTimeBlink stops the ticks and leaves the time visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seekbar and current time once a second while playing
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms only while the service reports playing, so the ticker
            // ends on its own after a pause or stop and refreshPlayerUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio366461.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for one item. Example: title T, album A, artist R and year Y give "T (A, R,
     * Y)". Without an album the result is "T (R, Y)", and with only a year it is "T (Y)". A
     * shareable item then gets a space and its URL appended. With no title, only the URL is used.
     * A non-empty result goes through the listening_to string; an empty one is returned as it is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String result = "";
        // Parts are joined so that ", " appears only between present parts; for example an album
        // and a year with no artist give "T (A, Y)".
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);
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
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                result = title;
            } else {
                // A title-less item falls back to its URI even when hasShareableUri is false, so
                // the share text still names something.
                if (audioItem.uri != null &&
                        audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Start request for permission to write to external storage
     * @param type The requested sound type (1 ringtone, 2 notification, 3 alarm)
     * @param index The index into the playlist of the item to set
     */
    private void requestSetSoundPermission(int type, final int index) {
        // Save the request details on behalf of the request permission result callback
        pendingRequest = type;
        // Both values are stored before any branch because the rationale dialog, the system
        // permission dialog and onRequestPermissionsResult all finish later and read them back.
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user already declined once, a confirmation explains the storage need first
            // and only an OK leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    (new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest is the request code, so
                                // onRequestPermissionsResult gets the sound type back as
                                // requestCode.
                                ActivityCompat.requestPermissions(Audio366461.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, ends the chain with nothing set.
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }), (new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingIndex = -1;
                        }
                    }));
                // Returning here leaves pendingRequest and pendingIndex in place for the callbacks
                // that finish the chain.
                return;
            }
            // No explanation needed - show the permission request dialog now
            ActivityCompat.requestPermissions(Audio366461.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The request code is the sound type, matching the cases handled in
            // onRequestPermissionsResult, and the pending values stay set until that callback
            // clears them.
            return;
        }
        // The permission has already been granted
        switch(type) {
        case 1:
            startSetSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            startSetSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            startSetSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Request to load or refresh the playlist
     */
    private void startPlaylistLoad(long maxAge) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
        // leading to startPlaylistExpand; onCreate passes 1000*60*60*24 = 86,400,000 ms, or 0 when
        // track info has to be shown, and onRestart passes the same 86,400,000.
        Intent intent = new Intent("com.mivorio.alkitab.Audio366461.PlaylistManager.action" +
                ".LOAD", null, this, Audio366461_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366461_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fill the track info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // DownloadResult.empty() is compared by reference, so only that exact instance counts as
        // no metadata and falls to the plain branch.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" and song "News" give "Radio", two line separators, then
            // "News"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Five lines are built: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the system line separator with
            // none after the last.
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream metadata has no artist, album or year, so those fields are blanked and their
        // sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch listeners; the pending task and item are cleared at once so a cancel or
     * rotation no longer counts the fetch as running, and the dialog work is posted to the main
     * thread, where the progress dialog is removed, the fields filled, scroll reset and dialog 2
     * shown. A live stream whose result was empty has its URI recorded as lastBadHtml so asking
     * again skips the fetch.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (result == DownloadResult.empty() && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Update the shuffle indicator to match the given mode
     * @param shuffleMode The new shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageView;

        // Returns quietly when the control panel has no shuffle indicator, as when the ViewStub
        // did not inflate.
        imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView == null) {
            return;
        }

        // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current drawable tinted with
        // the accent color; any other mode resets and dims it and returns early.
        switch(shuffleMode) {
        case SEQUENTIAL:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;

        case SHUFFLE:
            color = accentColor;
            break;

        default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local playlist and, if present, the service playlist, then redraws the
     * indicator, persists the mode under PLAYLIST_MODE with a synchronous commit and optionally
     * toasts. With SHUFFLE the local playlist is shuffled, and the service playlist only when
     * there is no local playlist or hasSameOrder returns false against it, so the two orders are
     * not reshuffled apart needlessly.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Assign new shuffle mode to both playlists
        Playlist localPlaylist = playlist;
        Playlist servicePlaylist = null;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Persist the change so we'll remember it during app startup
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf in getSavedShuffleMode, so
                // renaming an enum constant breaks previously saved values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat indicator to match the given mode
     * @param repeatMode The new repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView;

        // Returns quietly when the repeat indicator is not in the layout.
        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        // OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in the accent color,
        // ALL_TRACKS the plain icon in the accent color; the colorPrimary filter set for
        // ALL_TRACKS is replaced by the accent filter at the end.
        switch(repeatMode) {
        case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;

        case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = accentColor;
            break;

        case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = accentColor;
            break;

        default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service and the local playlist when present, redraws the indicator and persists
     * the mode under REPEAT_MODE, which getSavedRepeatMode and the repeat toggle read back; a null
     * or empty toastMessage skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist the change so we'll remember it during app startup
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back or outside-touch dismissal, which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this playlist; playing another
     * playlist still shows play, so a tap there switches the service to this one.
     */
    private void setPlayingUi(boolean playing) {
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * cacheService is read once into a local because this runs on CacheSyncTask's background
     * thread, where a disconnect could null the field between the check and the call; no cache, or
     * a null or empty name, gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getCachedFilePath(fileName)).exists();
    }

    /**
     * Null gives false; any other URI gives true unless it equals lastBadHtml. Example:
     * lastBadHtml "u1" with "u1" gives false, with "u2" true.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Start request for write settings permission (used for setting ringtone, etc.)
     * @param type The requested sound type (1 ringtone, 2 notification, 3 alarm)
     * @param index The index into the playlist of the item to set
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        // Save the request details on behalf of the activity result callback
        pendingRequest = type;
        pendingIndex = index;

        // OK opens the system write-settings screen for this package with REQUEST_CODE;
        // onActivityResult then re-checks the grant and continues to the storage permission with
        // the saved type and index.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                (new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.alkitab"));
                            startActivityForResult(intent, REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }), (new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }));
    }

    /**
     * Bring the service playlist in line with a newly loaded playlist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Either argument null does nothing; otherwise the loaded playlist always ends up in the
        // service, with startPosition reset.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The caller has already stored the loaded playlist in the playlist field, so this
                // compares the service's playlist with the loaded one; an equal playlist skips the
                // index work and only copies the player state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps its own and returns before the
                    // hand-over below.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the loaded playlist, first as an
                    // item and then by URI. Example: the playing track moved from index 4 to 6
                    // after a refresh, so the lookup yields 6.
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if (currentPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPosition = loadedPlaylist.indexOf(audioItem);
                            if (currentPosition == -1) {
                                currentPosition = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index alone.
                    if (loadedPlaylist.isValidIndex(currentPosition)) {
                        loadedPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The loaded playlist takes the service's playback state so the list shows the
                // track as playing or paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Replace playlist in the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Show a toast with the given message
     * @param message The message to display
     */
    private void showToast(String message) {
        // One Toast is kept and its text replaced, so rapid shuffle or repeat taps update a single
        // toast rather than queueing several.
        if (message == null || message.length() == 0) { return; }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means no explicit color: the accent is taken from the toolbar_theme text color and stays
     * unchanged if that theme is missing. The secondary color is the theme's inactive form of the
     * accent, or the accent itself when no theme is found. Transport buttons, title and time
     * labels get the accent, and the shuffle and repeat indicators the secondary color. onCreate
     * calls this with -1 and onToolbarSwatchReady with the swatch's foreground.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            // Extract the color from the toolbar_theme attribute
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = primaryColor;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Apply colors to buttons, etc.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Ask the SetRingtoneService to set the given track as a sound
     */
    private void startSetSound(int position, int soundType) {
        // Checks run in order (mounted storage, a playlist, a valid item, not a live stream, a
        // phone radio for ringtones), and the first failure shows a long toast and stops.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio366461.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio366461.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(Audio366461.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as sounds
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio366461.this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone radio; notification and alarm sounds are allowed on any device.
        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio366461.this,
               R.string.unable_to_set_ringtone_on_wifi,
               Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the RingtoneManager type go to SetRingtoneService,
        // whose outcome comes back as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(Audio366461.this,
                SetRingtoneService.class);
        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        // The view is found lazily and a missing view makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Handle the action that happens when a track is selected for playing
     * @param position The position in the playlist of the item to play
     */
    private void playTrack(int position) {
        // The playlist's current index is set first so the list marks the track even if the
        // service is not there yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, whose position matches the one the list reported.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio366461.this, audioService.getClass());
            intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // audioService can still be set after a disconnect, so the play intent doubles as the
            // bind intent and onServiceConnected refreshes the UI once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily; a missing view makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        int labelId;

        // Maps the three RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch(soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so saved state and the no_track
        // comparisons see the latest text even without a title view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Request to expand and refresh the playlist
     */
    private void startPlaylistExpand() {
        // A skeleton playlist with the saved shuffle and repeat modes is placed in the manager's
        // static slot before the service starts, while the intent carries the resource array ids,
        // the file name and a request to save once expanded.
        Intent intent = new Intent("com.mivorio.alkitab.Audio366461.PlaylistManager.action" +
                ".EXPAND", null, getApplicationContext(), Audio366461_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio366461/playlist_832659_670689_366461";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio366461_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio366461_track_files);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio366461_track_titles);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio366461_track_descriptions);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio366461_track_types);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366461_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Show or update the playlist and handle a pending auto play
     */
    private void refreshPlaylistView() {
        // The adapter is created on first use and otherwise handed the new playlist, so reloads
        // keep the same adapter.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio366461));
        } else {
            PlaylistAdapter adapter =
                    ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from getPrefs; "listIndex" is
        // written by savePlaylistPosition so a reload scrolls back to the first fully visible row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playingPlaylist;
            // The same stopped-or-paused-elsewhere test as in onServiceConnected decides whether
            // to start; an explicit track is consumed even when it does not play.
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the SharedPreferences shared by the audio activities
     */
    private SharedPreferences getPrefs() {
        // Shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
        // preferences used for the list position.
        return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the saved repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String prefVal = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefVal);
        }
        // The fallback chain (local playlist, then service, then OFF) is reached only when
        // getPrefs returns null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Get the saved shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL, and an unknown stored name makes valueOf throw.
            String prefVal = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefVal);
        }
        // Reached only when getPrefs returns null, falling back to the local playlist, then the
        // service, then SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Save the current position in the playlist
     */
    private void savePlaylistPosition() {
        // Without a layout manager there is no position to save.
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // A list with no fully visible row saves 0.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The player state name and current index are stored with the scroll position
                    // when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The predicate used throughout to decide whether service state belongs on this screen:
        // true only when both exist and isSamePlaylist matches.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Check whether this app may write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True unless the device reports no phone radio
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option is kept in that
        // case.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the refresh progress, or remember to start it once the action exists
     */
    private void startRefreshAnimation() {
        // The refresh action exists only after onCreateOptionsMenu kept it; until then the pending
        // flag lets menu creation start it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void resetSeekBar() {
        // Found lazily; the time label is reset even when the seek bar is missing.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared as well, so a later menu creation does not restart the
        // action.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Refresh the player's UI
     */
    void refreshPlayerUi() {
        // Re-found every call because onStop drops the reference; without a seek bar the control
        // panel is absent and nothing is updated.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) { return; }

        // The seekbar is only active while the service plays this playlist
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no text
                // is stored or it reads no_track, so an error or stopped title shown by the
                // receiver is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText((total != -1) ?
                        TimeFormatter.format(total) : "0:00");

                // Kick off the ticker
                if (audioService.isPlaying()) {
                    // Starts the once-a-second ticker, which keeps itself going only while
                    // playing.
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // When user moves the seekbar, update the audio location
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when this playlist is playing; the
                    // label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            };

            seekBar.setOnSeekBarChangeListener(listener);

            // Use the current service state to initialize the UI
            setPlayingUi(audioService.isPlaying());
            return;
        }

        // Disable the seekbar (this isn't playing the current playlist)
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayingUi(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        resetTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
    }

    /**
     * Request to save the current playlist
     */
    private void saveCurrentPlaylist() {
        // The playlist goes through the manager's static slot; the intent carries only the file
        // name, and the PLAYLIST_SAVED broadcast is ignored.
        Intent intent = new Intent("com.mivorio.alkitab.Audio366461.PlaylistManager.action" +
                ".SAVE", null, this, Audio366461_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366461_playlist.json");
        Audio366461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        // Called when the service is paused on this playlist.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetTimeBlink() {
        // Only acts once currentTimeView has been found, and leaves the time visible so a stop
        // never freezes it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Reads the saved preferences, so the indicators show what the next toggle will start
        // from.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position plays that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes; group 6 track info is added only when the item exists and
     * group 1 ringtone only on a phone device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) { return; }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366461_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the list of names for this activity's parents
     * @return The list of names for this activity's parents
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Process the result from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code carries no grant, so the permission is checked again;
        // a grant continues to the storage request with the saved type and index, a refusal ends
        // the chain.
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission granted - now get permission to write to the device storage
                if (pendingRequest != -1 && pendingIndex != -1) {
                    requestSetSoundPermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) { return; }

        int id = view.getId();

        // Hands the playlist to the service and starts at its current index, or 0 with no
        // playlist; unlike playTrack it does not bind when unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio366461.this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            return;
        }

        // Pause and stop go to the service whichever playlist it is playing.
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            return;
        }

        // While the service plays this playlist the service skips; otherwise only the local
        // current index moves and the list is redrawn, with no playback.
        if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(Audio366461.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(Audio366461.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // The saved mode, not the playlist's field, decides the toggle direction.
        if (id == R.id.indicator_shuffle) {
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with a
            // toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    return;
            }
        }
    }

    /**
     * Handle item selection in the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; NO_POSITION means the item came from elsewhere and
        // goes to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) { return super.onContextItemSelected(item); }
        int groupId = item.getGroupId();

        // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch; it returns true even with no playlist.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;

        switch(groupId) {
        // Groups 1 to 3 go straight to the storage permission when system settings are writable,
        // otherwise through the write-settings screen first; both chains end in startSetSound.
        case 1:
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    requestSetSoundPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            // A disabled option breaks out and reaches the final return true, so the selection is
            // still consumed.
            break;

        case 2:
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    requestSetSoundPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;

        case 3:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    requestSetSoundPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;

        case 4:
            if (showShareOption) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // An item that produces no text is shared as "listening to" with the app's
                        // name.
                        String nowPlaying = getNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(Audio366461.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio366461.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        // Downloads the item, then plays it through a PendingIntent given to the cache; each
        // PendingIntent takes a fresh IdGenerator request code so it does not collide with
        // another, and a second one carries the playlist load intent so the service can reload
        // this playlist.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.nextId();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY",
                        null, Audio366461.this, AudioService.class);
                    playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID",
                            playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio366461_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio366461_PlaylistManager.createLoadIntent(
                            Audio366461.this, "Audio366461_playlist.json");
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio366461.this, IdGenerator.nextId(), loadIntent, 0));

                    PendingIntent playIntentPending = PendingIntent.getService(Audio366461.this,
                            requestCode, playIntent, 0);

                    // Without a play PendingIntent the download is not started and an error toast
                    // is shown.
                    if (playIntentPending == null) {
                        Toast.makeText(Audio366461.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache is called directly; otherwise the same request goes as a
                    // DOWNLOAD intent with AUTOPLAY set.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true,
                                playIntentPending);
                    } else {
                        Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
                                playIntentPending);
                        startService(intent);
                    }
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            // Items that are missing, not downloadable or live streams are ignored but the
            // selection is still consumed.
            return true;

        // Download without playing, through the bound cache when present, otherwise by intent.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;

        // Cancelling needs the bound cache; without it nothing happens.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        case 14:
        case 15:
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop apply only when this row is the current track of the playlist the service
        // is playing.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        // Restart from the beginning: the playing track is seeked to 0, and its saved cache
        // progress, keyed by getItemKey, is reset; another track only has its progress reset,
        // which needs the cache. The list redraws when anything changed.
        case 18:
            boolean refresh = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(position), 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemKey(position), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
            return true;

        // Removes the item's cached file through the bound cache, or by DELETE intent when
        // unbound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366461_activity_title);

        // Find the playback control panel and hook up callbacks
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        // The control panel is inflated from its ViewStub; setInflatedId with NO_ID keeps the
        // inflated root's own id, and if inflation returns nothing the stub is hidden.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        // Recycler view
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The field is set before anything else here uses the list.
        this.recyclerView = recyclerView;

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up only once and used for the share fallback text.
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        // If track info is shown or being fetched, the playlist is loaded without a max age
        boolean needReload = false;

        // Restores the track info and toolbar state written by onSaveInstanceState; an open info
        // dialog or a pending fetch sets needReload so the playlist is loaded with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) { needReload = true; }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) { needReload = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of 0 or more plays that track once the playlist and service
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested from it with a one-day max
        // age (86,400,000 ms) or 0, and the refresh action is offered; otherwise the playlist is
        // built directly from the resource arrays and shown.
        if (!Audio366461_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio366461_track_types,
                    R.array.Audio366461_track_files);
            if (expandable) {
                needRefresh = true;
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || needReload) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio366461/playlist_832659_670689_366461";
                playlistExpander = playlistExpander.fromResources(this,
                    R.array.Audio366461_track_files,
                    R.array.Audio366461_track_titles,
                    R.array.Audio366461_track_descriptions,
                    R.array.Audio366461_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getSavedShuffleMode();
                playlistExpander.repeatMode = getSavedRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist; expandable
            // is recomputed only on a fresh start since a restored bundle already holds it, and a
            // running expansion gets the refresh action.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio366461_track_types,
                        R.array.Audio366461_track_files);
                needRefresh = expandable;
            }
            if (Audio366461_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded when the display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    /**
     * Create the track info (2) and progress (3) dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress shown while fetching; both
        // ways of closing dialog 2 clear showingTrackInfo so it is not reopened after recreation.
        switch (id) {
        case 2:
            // The layout is set up here because onPrepareDialog is not called
            // when a dialog is recreated by the system.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the fetch, clears the pending item and removes the dialog so the
            // next showDialog(3) creates and prepares it afresh.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }});
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed entirely.
        if (showShareIcon) {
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
        // The refresh item is kept only while needRefresh holds, and a refresh requested before
        // the menu existed starts now.
        if (needRefresh) {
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

    /**
     * Content ads management
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the pending item cleared as the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Dropping the service reference makes later null checks skip service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the playlist is replaced, so the view can return
            // to it.
            savePlaylistPosition();
            startPlaylistExpand();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat menu items act only when a playlist exists; otherwise they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            String nowPlaying = "";

            // A prepared service supplies the text, unless it reads no_track, plus the current
            // item's URI when shareable, even if it is playing another playlist; otherwise the
            // local current item is described. Nothing at all leaves the app-name fallback.
            if (audioService != null && audioService.isPrepared()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0) {
                    if (!text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    nowPlaying = nowPlaying + ((nowPlaying.length() > 0) ? " " : "") +
                            audioItem.uri;
                }
            } else {
                if (playlist != null) {
                    int trackNumber = playlist.getCurrentIndex();
                    if (trackNumber != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }

        // Handled items return true at once; the rest go to the superclass.
        if (handled) {
            return handled;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position for the next load.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Called immediately prior to displaying a dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each of artist, album, year, stream and description shows its heading,
        // divider and text only when its text is non-empty, and the title falls back to
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(s);
                }

                int visibility;
                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling earlier would have no height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (headingView != null) { headingView.setVisibility(visibility); }
                    if (lineView != null) { lineView.setVisibility(visibility); }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            }

        } else if (id == 3) {
            // For dialog 3, the pending item chooses the fetch: stream metadata for live streams,
            // asset file info for bundled assets, and stream tags otherwise.
            final AudioItem item = gettingTrackInfo;
            // No pending item: the dialog is removed in a posted step, since it is still being
            // prepared here.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live stream whose URI equals lastBadHtml shows the basic info with the empty
            // result and no fetch; any other URI starts a metadata fetch.
            if (item.type.isLiveStream()) {
                if (differsFromLastBad(item.uri)) {
                    gettingTrackInfo = item;
                    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                        @Override
                        public void onMetadataFetched(DownloadResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onMetadataFailed() {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, DownloadResult.empty());
                return;
            }

            gettingTrackInfo = item;
            // On success the progress dialog is replaced by the info dialog, with the item's own
            // title used when the tags have none; failure shows the basic info through
            // showTrackInfo.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(String title, String artist, String album, String year) {
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    removeDialog(3);
                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

                @Override
                public void onTrackInfoFailed() {
                    showTrackInfo(item, DownloadResult.empty());
                }
            };

            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                trackInfoTask = assetInfoTask;
                try {
                    String fullName = item.uri;
                    String baseDir = (playlist != null) ? playlist.folder : null;
                    // Asset paths are relative to the playlist's asset folder when one is set; with
                    // no playlist loaded yet, the url is used as it is. Example: folder "audio" and
                    // url "a.mp3" give "audio/a.mp3".
                    if (baseDir != null && !"".equals(baseDir)) {
                        fullName = baseDir + "/" + fullName;
                    }
                    // getAssets().openFd throws IOException for a missing asset, handled below.
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                } catch (IOException e) {
                    // If the asset cannot be opened, the pending state is cleared, the progress
                    // dialog removed, and the item's own info is shown through the failure path.
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    listener.onTrackInfoFailed();
                }
                return;
            }

            // Items that are neither live streams nor assets read tags from their URI.
            StreamMetadataTask task = new StreamMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved preferences, so the
        // radio marks follow the indicator taps.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Process the permission request result
     * @param requestCode One of the sound types (1 ringtone, 2 notification, 3 alarm)
     * @param permissions An array of one item, WRITE_EXTERNAL_STORAGE
     * @param grantResults An array of one result: 0 == granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set in requestSetSoundPermission; an empty grant
        // array means the request was cancelled and nothing is set.
        switch(requestCode) {
        case 1:
        case 2:
        case 3:
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                switch(requestCode) {
                case 1:
                    startSetSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: an EXPANDED status expands again, a SAVED
        // status reloads with a one-day max age, and any other status does nothing.
        if (expandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio366461_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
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
        // Marks the instance as retained across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate, including "LastBad7Html"; the scroll offset
        // is taken from the dialog only while it is showing.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the local service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.alkitab.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true once the request is accepted, before the connection
            // callback, which prevents a second bind on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors go
        // through the local broadcast manager, so only senders in this process reach the receiver.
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
                    new IntentFilter(
                        "com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                        "com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                        "com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                        "com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                        "com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service reconnects, so it may see the reference kept from the previous
        // start or null and show the idle panel until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (expandable && !Audio366461_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }

        // The sync task is cancelled before the cache is unbound so it stops between items rather
        // than using a cache that is going away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect all bindings
        if (serviceBound || serviceBinding) {
            // Unbinds when bound or still binding. Both flags are reset so that onStart binds again.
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

        // The cached views are dropped so the next start looks them up again, and blinking and the
        // refresh action stop while the screen is hidden.
        titleView = null;
        seekBar = null;
        resetTimeBlink();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control panel color alone; the foreground, -1 included,
        // goes to applyToolbarTheme, where -1 means the theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, the control panel stub and the
        // ad layout found in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handling when a new playlist is loaded and ready
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no
                // playlist or its playlist matches the one being replaced, false with no service.
                boolean isPlaying = audioService == null ? false :
                    ((audioService.getPlaylist() == null) ? true :
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist =
                        Audio366461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved shuffle and repeat modes over whatever
                    // it carried, then is synced into the service, shown, and saved back through
                    // the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    saveCurrentPlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A service already paused on the new playlist makes the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is built by expanding the resources.
            if ("com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }

            // Handled like a load, without saving back because the expand request asked the
            // manager to save, and the refresh action is stopped.
            if ("com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService == null ? false :
                    ((audioService.getPlaylist() == null) ? true :
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist =
                    Audio366461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.alkitab.Audio366461.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING changes the UI, by stopping the refresh action.
                String statusString =
                    intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If local service isn't playing from this playlist, ignore this message
            if (!isPlayingPlaylist()) { return; }

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name parsed with valueOf.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing shows the new title, the pause button and a zeroed position; Stopped
                // resets the panel and blanks the title unless it already reads no_track; Playing
                // refreshes the panel; Paused shows play and blinks the time.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayingUi(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    setPlayingUi(false);
                    resetTimeBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlayerUi();
                    setPlayingUi(true);
                    resetTimeBlink();
                    break;

                case Paused:
                    setPlayingUi(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                return;
            }

            if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service's reported position moves the seek bar and the time label;
                    // without a seek bar both stay as they are.
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString =
                    intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track; a stopped service blanks a real title,
                // so stale text does not linger after stop.
                if (titleString != null && titleString.length() != 0) {
                    // Don't show the text while the service is stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                } else {
                    titleString = getString(R.string.no_track);
                }
                setTrackTitle(titleString);
                return;
            }

            // TRACK_CHANGED changes nothing here; an ERROR broadcast with a message shows it as
            // the title.
            if (!"com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache state with the playlist in a background thread
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366461 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Both references are read once; a missing playlist or cache skips the scan and
            // reports no change.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            boolean doNotify = false;
            if (playlist != null && cache != null) {
                boolean storageReady = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so no row counts as the current one.
                    AudioItem currentlyPlayingItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // Each pass checks isCancelled, so onStop's cancel ends the loop between
                    // items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentlyPlaying = audioItem.isSameTrack(currentlyPlayingItem);
                            if (cache.isTracked(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A flag that says downloaded is cleared when storage is
                                // unreadable or the file is gone; a DOWNLOADED state without the
                                // flag sets the flag if the file is there, or returns the entry to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cache.setDownloadedFlag(url, false);
                                        doNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setDownloadedFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doNotify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded again once downloads are allowed,
                                // unless it is a live stream or not downloadable; a PLAYING or
                                // STREAMING mark on any row other than the current one becomes
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentlyPlaying)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    doNotify = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (playingPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    doNotify = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    doNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and file presence are reconciled,
                    // skipping items that already agree.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cache.isTracked(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setDownloadedFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                doNotify = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(doNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list on the main thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
