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

import com.mivorio.alkitab.PlaylistAdapter.ContextMenuListener;
import com.mivorio.alkitab.PlaylistAdapter.ItemClickListener;
import com.mivorio.alkitab.AudioService.PlaybackState;
import com.mivorio.alkitab.CacheItem.CacheState;
import com.mivorio.alkitab.Playlist.AdvanceReason;
import com.mivorio.alkitab.Playlist.ExpandMode;
import com.mivorio.alkitab.Playlist.RepeatMode;
import com.mivorio.alkitab.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times to the adapter.
 */
public class Audio366446 extends MivorioActivity
implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * Muted toolbar colour from onToolbarSwatchReady, applied as the background of the music
     * controls so they match the toolbar.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, including the no_track string. It is saved in the instance
     * state and compared with no_track in several places to tell a real title from the idle text.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy; onServiceDisconnected
     * resets serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of the bindService call in onStart and is set again by
     * onServiceConnected; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Non-null only while the cache service is connected. Several context menu actions fall back
     * to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop before the cache
     * service is unbound.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, applied by a posted scroll in onPrepareDialog
     * once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2. Each optional section is hidden when its string is null or empty,
     * and all of these values are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity knows a fetch was in progress, and it is cleared when the
     * fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. hasNewHtml compares against it so
     * the same stream is not queried again, and it is kept in the saved state. It is written
     * inside the metadata fetch callback.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track types call for expansion by the playlist manager. It chooses
     * between loading through the manager and building from resources, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist view refreshes,
     * unless autoPlayTrack names a track; each branch that uses it resets it to false.
     */
    private boolean playlistPending;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null before the menu exists or after the refresh action was removed;
     * the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation through the
     * saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be shown. The OK button and cancelling clear it, and it is
     * saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After onServiceConnected it may be the very object returned by the
     * service's getPlaylist, so index and mode changes made here can also reach the service.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheHolder;

    /**
     * Views are looked up lazily with findViewById and cached. onStop clears seekBar and
     * trackTitleView so that later callers find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used for the default share text.
     */
    int appNameId = -1;

    /**
     * Pending sound request: 1 is ringtone, 2 is notification, 3 is alarm, and -1 means none. The
     * same number is used as the runtime permission request code, so onRequestPermissionsResult
     * can route the result back.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track for the pending sound request, or -1 when there is none.
     */
    private int permissionTrack = -1;

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so successive mode toggles update its text instead of
     * creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Tint for active controls. The applyThemeColors call in onCreate replaces this initial value
     * whenever the toolbar theme supplies a colour.
     */
    private int defaultColor = 0xDFFFFFFF;
    /**
     * Tint for inactive mode indicators, derived in applyThemeColors from defaultColor.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * True between a playback connection and its disconnection or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bind call in onStart or playTrack until onStop. It stops onStart from binding a
     * second time while a connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the per-track context menu entries; nothing in this class changes them from
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned as an always-visible action with an icon; otherwise it
     * is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Blink phase. The blinker shows the time view when this is true and hides it when it is
     * false, then flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to remove dialogs and show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's, applies any pending auto-play, and repaints the controls and mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service's binder is expected to be a ServiceBinder, whose serviceRef yields the
            // service instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Controls are repainted before the playlist reconciliation below, using whichever
            // playlist the activity already had.
            updateControls();

            // If track is paused, blink the clock
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we have a newer version of our current playlist, use it
            if (playlist != null && audioService != null) {
                // Only a missing or empty service playlist is replaced. A service playlist that
                // isSamePlaylist with this one is adopted, so activity, adapter and service share
                // that object. A different non-empty one is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A start position of 0 and auto-resume off are set whenever a playlist is
                        // attached on connection, as playTrack does as well.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service is playing nothing, or unknown playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over a pending "play from the
                // start" request. Both flags are cleared once used so that a reconnection does not
                // replay them. As in refreshPlaylistView, the track plays only if the service is
                // stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // Mode icons are taken from the saved preferences, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it starts PlaylistCacheTask, which needs
     * audioCacheService to be set before it runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // Both file names are passed to the cache service before the task starts, so the task
            // sees the cache as these calls leave it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio366446_cache.dat");
            // A new task is created on every connection. owner is set before execute because
            // doInBackground reads the activity's fields through it.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.owner = Audio366446.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cache references are dropped on disconnect, so menu actions that have an intent
            // fallback use it from then on.
            cacheBound = false;
            cacheHolder = null;
            audioCacheService = null;
        }
    };

    // Toggles the current time view to make it blink
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has found and cached the time view.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The update cycle ends when there is no service.
            if (audioService == null) {
                return;
            }
            if(seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position. The bar still receives
                // -1, which ProgressBar clamps to its minimum, and the text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself every 1000 ms only while playing, so pausing or stopping ends
                // the cycle until updateControls posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" from the non-empty fields, then appends
     * the item uri when it is a web link. For example, title "Song", album "A" and artist "B" give
     * "Song (A, B)", and with only artist "B" the result is "Song (B)". An item with an empty
     * title yields just its uri. A non-empty text is placed in the listening_to resource; a null
     * item, or one with neither title nor uri, yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // Add any field values
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with a comma and space in album, artist, year order, and empty
                // ones are skipped. For example, album "A" and year "Y" with no artist give "Song
                // (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = name + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = name;
                }

                // The uri is added only when hasShareableUri approves it, after a single space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the uri alone is used, and only if it is non-empty.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is formatted into the listening_to resource. An empty text stays empty,
        // so callers can detect it and supply their own default.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Reacts to playback broadcasts from the service. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the service's now-playing title, shows the pause button, stops
                // any blinking and resets the time to 0:00.
                case Preparing:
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
                    // onStop clears seekBar, so it is looked up again before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared only when it shows something other than no_track, so an
                    // earlier no_track text stays.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    // Paused leaves the position as it is and starts blinking the clock.
                    updatePlayPauseButtons(false);
                    // Track is paused, blink the clock
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show text from intent when service is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            } else if ("com.mivorio.alkitab.broadcast.ERROR".equals(broadcastAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                // The error text replaces the track title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives results from the playlist manager service. Loaded and expanded playlists are read
     * from the manager's static getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Worked out before the playlist field changes. It is true when the service has no
                // playlist or holds the one this activity is replacing, which means the service
                // should follow the new one.
                boolean wasUsingService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences first and stamped onto the loaded playlist, so a
                // file or expansion result never overrides the user's saved choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the loaded
                    // playlist's current index already matches the service's track when the rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved here. The expansion path instead asks the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // syncServicePlaylist can return early without handing the playlist over; this
                    // step makes a service that was following this screen take the new playlist
                    // anyway.
                    if (wasUsingService && (audioService != null)) {
                        audioService.setPlaylist(loadedPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If track is paused, blink the clock
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                boolean wasUsingService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasUsingService && (audioService != null)) {
                        audioService.setPlaylist(loadedPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when getCurrentPlaylist returned null.
                stopRefreshAnimation();
            } else if ("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if ("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                String statusName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion failure ends the refresh animation; save and load
                        // failures leave the screen as it is.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if (!"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.mivorio.alkitab.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    // Hand the loaded playlist to the audio service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without both a service and a loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist fails isEqualTo against the activity's playlist, a
                // service playlist that is not isSamePlaylist with the loaded one is left in place
                // and the method returns. Otherwise the service's current track is carried onto
                // the loaded playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is searched in the loaded list,
                    // first as an item and then by uri. For example, if the service index is 2 but
                    // its current item sits at index 5 of the loaded list, 5 is used.
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Current track is out of sync, try to use audio service's now-playing item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Player state is copied whenever the service had a playlist, including the
                // isEqualTo case that skipped the index repair.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service that had no playlist simply receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns false without a bound cache service or without a non-empty name; otherwise it checks
     * whether a file exists at the path the cache service gives for the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getCachedFilePath(fileName)).exists();
    }

    /**
     * Lowercases the fixed prefix and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366446_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs once WRITE_SETTINGS is settled. It records the pending request, then either asks for
     * storage write permission or, if that permission is already held, sets the sound at once.
     * type is 1, 2 or 3 and becomes the permission request code.
     */
    private void requestSoundPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the permission is requested only after
            // the user accepts the dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            ActivityCompat.requestPermissions(Audio366446.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrack = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending state is
            // cleared. A type outside 1 to 3 sets nothing.
            switch(permissionRequestCode) {
            case 1:
                setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, and the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 0 or 86,400,000 ms (24 hours)
     * as the maximum age.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.mivorio.alkitab.Audio366446.PlaylistManager.action.LOAD", null, this, Audio366446_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366446_playlist.json");
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Called from task callbacks, so all dialog work is posted to the handler. The progress dialog
     * (id 3) is removed and the info dialog (id 2) is shown. Server statistics are filled in only
     * for a real result, not DownloadResult.empty(). The artist, album and year rows are always
     * cleared.
     */
    void showTrackInfo(AudioItem track, DownloadResult fullInfo) {
        // Fetch state is cleared at once, before the posted work runs, so a state save in between
        // no longer records a fetch in progress.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if(handler != null) {
            final DownloadResult result = fullInfo;
            final AudioItem item = track;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    if (result != null && result != DownloadResult.empty()) {
                        status = "";
                        String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song; for example "Station", a blank line, then
                        // "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Server statistics become one line each: online flag, current and unique
                        // listeners, peak, maximum and bitrate. The text goes into the section
                        // that onPrepareDialog shows under its own heading.
                        status += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Empty strings make onPrepareDialog hide the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Off (SEQUENTIAL) and unknown modes use the dimmer accentColor tint, and on (SHUFFLE) uses
     * defaultColor. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlists, repaints the icon,
     * stores the mode under PLAYLIST_MODE and, when given text, shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // A service playlist that already has the activity's order is not shuffled again,
                // for example when it is the same object just shuffled above, so both keep a
                // single order.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)){
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key, so the stored value, not a playlist field, is
                // what later calls see.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the dimmer accentColor. ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain icon, and both end up tinted
     * with defaultColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                button.setColorFilter(primaryColor);
                button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode while the activity's playlist field is set
     * directly. The choice is stored under REPEAT_MODE, which getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Cancelling the dialog reaches onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Handles the transport and mode buttons. Transport actions reach the playback service as
     * startService intents built from the service's own action names.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed over first so the service plays this list. The
                // current index, or 0 when there is no playlist, chooses the track.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop need a connected service and are ignored without one.
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise they only move the activity's current index and redraw the rows, with a
            // toast when no playlist exists.
            if (isPlayingPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio366446.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio366446.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored and canWriteSettings is checked directly instead.
        if (requestCode == 50) {
            // Are we still permitted?
            if (canWriteSettings()) {
                // With the permission now granted, the pending request resumes at the storage
                // permission step.
                if ((permissionRequestCode != -1) && (permissionTrack != -1)) {
                    requestSoundPermission(permissionRequestCode, permissionTrack);
                }
            } else {
                // User didn't grant the permission, reset the setting but don't continue
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls, restores saved dialog and refresh state, reads the auto-play request,
     * and starts or waits for the playlist load. Services and receivers are attached later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when a track info fetch was in progress before recreation; it forces a maximum age
        // of 0 for the playlist load below.
        boolean showingDialog = false;

        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366446_activity_title);

        // The controls layout is inflated into the stub. If inflation returns null, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The cached buttons are reused by updatePlayPauseButtons to swap play and pause.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(Audio366446.this);
        }

        if (savedInstanceState != null) {
            // Re-launch a dialog if it was open
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The previous title is shown straight away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Carries a refresh animation requested before the menu was built; onCreateOptionsMenu
            // starts it.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // It might ask to play a specific track
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist from disk or from the app resources
        playlistPending = false;
        // If the manager is idle, the playlist is loaded or built now. Otherwise the activity
        // waits for the manager's broadcast, which PlaylistManagerReceiver handles once onStart
        // registers it.
        if(!Audio366446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio366446_track_types, R.array.Audio366446_track_files);
            if (playlistIsExpandable) {

                // Get the playlist, which may involve expanding from template
                needRefreshAction = true;
                // A maximum age of 0 is passed while an info dialog or fetch is being restored;
                // otherwise the limit is 86,400,000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || showingDialog) ? 0 : 86400000L;
                loadPlaylistFile(maxAge);
            } else {
                // Playlists that are not expandable are built synchronously from the resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio366446/playlist_832659_670689_366446";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio366446_track_files, R.array.Audio366446_track_titles, R.array.Audio366446_track_descriptions, R.array.Audio366446_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // If there was a saved instance, it must have known about the need to expand, so
            // override any new information based on track types
            if (savedInstanceState == null) {
                // Without saved state, the flags are derived from the resource arrays here; with
                // saved state, the restored values are kept.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio366446_track_types, R.array.Audio366446_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion in progress shows the refresh animation. With no menu yet, this only
            // sets progressPending.
            if(Audio366446_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads in layout that contains them
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent colour is known yet, so the colours are derived from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog shown while info is
     * fetched. Each dialog is created once per id, and its content is filled in onPrepareDialog on
     * every show.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            // Progress dialog while getting track info
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and forgets the item, so no
            // info dialog follows. With no task running, nothing is done here.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned as an always-visible action with the share icon.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove from main menu
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. A refresh requested before
        // the menu existed starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, including repeat items chosen without a playlist, fall through
        // to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = true;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // This item always answers with the no_current_track toast.
            Toast.makeText(Audio366446.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // With a prepared service, the share text is the service's now-playing text plus the
            // shareable uri of its current item. Otherwise it is built from the playlist's current
            // item with buildNowPlayingText.
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The no_track text is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // Set default text if we have nothing else
            if (text.length() == 0) {
                // The fallback text is listening_to filled with the app name.
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);

            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // once the expanded playlist arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. A PLAYLIST_EXPANDED or ERROR broadcast comes back to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.alkitab.Audio366446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366446_PlaylistManager.class);
        // Set up flat track list
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio366446/playlist_832659_670689_366446";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio366446_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids rather than strings, and the same JSON file name that
        // loadPlaylistFile uses.
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366446_track_files);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366446_track_titles);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366446_track_descriptions);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366446_track_types);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366446_playlist.json");
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * If the menu item exists, its action view expands now; otherwise progressPending records the
     * request. For example, when called from onCreate before the menu is built, refreshMenuItem is
     * null and progressPending becomes true.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = refreshMenuItem == null;
    }

    /**
     * Clears progressPending so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void setCurrentTimeText(String timeText) {
        // Finds and caches the time view on first use; with no such view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch before the activity goes away. The service reference is
        // dropped here because onServiceDisconnected leaves it set.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground.
        savePosition();
        retainedInstance = false;
    }

    /**
     * For dialog 2, copies the track info fields into the view. For dialog 3, starts the fetch, so
     * each showDialog(3) begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case 2:
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title string.
                    title.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);;
                View artistLine = trackInfoView.findViewById(R.id.artist_line);;
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, server status, description) has a
                // heading view, a line view and a text view. All three are shown, with the text
                // set, when the field is non-empty, and set to GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);;
                View albumLine = trackInfoView.findViewById(R.id.album_line);;
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);;
                View yearLine = trackInfoView.findViewById(R.id.year_line);;
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);;
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);;
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);;
                View description_line = trackInfoView.findViewById(R.id.description_line);;
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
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
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Copied into a final local so the callbacks below keep the item after
            // gettingTrackInfo is cleared.
            final AudioItem gettingItem = gettingTrackInfo;
            if (gettingItem != null) {
                // Live streams are queried for server metadata unless their uri is the last one
                // that failed. In that case the dialog opens at once without server statistics.
                if (gettingItem.type.isLiveStream()) {
                    if (hasNewHtml(gettingItem.uri)) {
                        gettingTrackInfo = gettingItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFailed() {
                                // A failure is handled the same way as a null result.
                                onMetadataFetched(null);
                            }

                            @Override
                            public void onMetadataFetched(DownloadResult fullInfo) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (fullInfo != null) {
                                    showTrackInfo(gettingItem, fullInfo);
                                } else {
                                    // A failed uri is remembered so the next request for it skips
                                    // the network fetch.
                                    lastBadHtml = gettingItem.uri;
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio366446.this, R.string.unable_to_get_stream_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {gettingItem.uri});
                    } else {
                        showTrackInfo(gettingItem, DownloadResult.empty());
                    }
                } else {
                    // Other items get tag info either from an app asset through AssetInfoTask or
                    // from a remote uri through StreamMetadataTask. Both report to the same
                    // listener.
                    gettingTrackInfo = gettingItem;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            // The fetched title wins, and a missing or empty one falls back to the
                            // playlist title. The server status section stays hidden for these
                            // items.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : gettingItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = gettingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio366446.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (gettingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = null;
                        assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor fd = null;
                        try {
                            String assetName = gettingItem.uri;
                            // Assets are looked up under the playlist's folder when it has one.
                            // For example, folder "f" and uri "a.mp3" open "f/a.mp3".
                            String assetPrefix = (playlist != null) ? playlist.folder : null;
                            if (assetPrefix != null && !"".equals(assetPrefix)) {
                                assetName = assetPrefix + "/" + assetName;
                            }
                            fd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio366446.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {gettingItem.uri});
                    }
                }
            } else {
                // With no item to query, the progress dialog is removed and a no_track_info toast
                // is shown.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio366446.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the saved shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubmenu = modeMenuItem.getSubMenu();
            if (modeSubmenu != null) {
                ShuffleMode mode = getShuffleMode();
                int checkId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMode = modeSubmenu.findItem(checkId);
                if (checkedMode != null) {
                    checkedMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any other mode not listed below check repeat_mode_off.
                int checkId = R.id.repeat_mode_off;
                switch(mode) {
                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedMode = repeatSubmenu.findItem(checkId);
                if (checkedMode != null) {
                    checkedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSoundPermission. Only the first
        // result is checked because a single permission is requested, and the pending request is
        // cleared whatever the outcome.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion and a SAVED status a load with a 24-hour maximum age.
        if(playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio366446_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainedInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value written here is read back under the same key in onCreate.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is current rather than the
        // value from when the dialog opened.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so an onStart
     * without an intervening onStop does not duplicate them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to our playback service to update time on playback page
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService records whether the bind was accepted, so onStop
            // unbinds only a bind that was made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it inside this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366446.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // The controls are painted now and again once the playback service connects.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if(playlistIsExpandable && !Audio366446_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The cache task is cancelled before the cache service is unbound, because the task reads
        // that service through owner.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // bindRequested also covers a bind whose connection never arrived, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The views are dropped so the next lookups find them again, and stopping the blink leaves
        // the time visible.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the playlist index and the group id the action, as added in
        // onCreateItemContextMenu. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        case 1:
            // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            // Share
            if (shareEnabled) {
                // Builds share text for the chosen track, with the same fallback as the toolbar
                // share action.
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        String text = buildNowPlayingText(item2);
                        if (text.length() == 0) {
                            // Set default text if we have nothing else
                            text = getString(R.string.listening_to, AppInfo.getAppName(Audio366446.this, appNameId));
                        }
                        sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            break;
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog reads it to
                    // start the fetch.
                    gettingTrackInfo = item2;
                    showDialog(3);
                }
            }
            break;
        case 11:
            // Download and Play
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                // Download and play is only for downloadable items that are not live streams. A
                // PendingIntent for the play request is given to the cache service together with
                // the download.
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Distinct request codes from IdGenerator keep the two PendingIntents apart,
                    // since getService returns an existing PendingIntent when both the request
                    // code and the intent match.
                    int pendingIntentId = IdGenerator.nextId();
                    Playlist thisPlaylist = playlist;
                    String title = item2.title;
                    Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                    // The play intent carries the track index, the playlist id, the manager's
                    // action prefix, the title when present, and a PendingIntent that starts a
                    // load of the saved playlist file.
                    if (thisPlaylist != null) {
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", thisPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366446_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio366446_PlaylistManager.createLoadIntent(Audio366446.this, "Audio366446_playlist.json");
                    // Use a separate pending intent ID here
                    playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio366446.this, IdGenerator.nextId(), loadIntent, 0));
                    // Create the pending intent used with the service
                    PendingIntent scheduledIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                    if (scheduledIntent != null) {
                        // With a bound cache service the download starts by a direct call;
                        // otherwise a DOWNLOAD intent carries the same uri, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.uri, false, true, scheduledIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", scheduledIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio366446.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download for later
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Download for later uses the same choice between service call and intent,
                    // with autoplay off.
                    if (audioCacheService != null) {
                        audioCacheService.download(item2.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null) {
                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                if (audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;
        case 14:
        case 15:
            // Play now
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause previous
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service plays this playlist and the chosen
                // index is its current track.
                boolean isRightTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                if (isRightTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            break;
        case 17:
            // Stop previous
            if (audioService != null && playlist != null) {
                boolean isRightTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                if (isRightTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            break;
        case 18: {
            // Reset progress
            boolean actionTaken = false;
            // Reset progress differs by track. For the current track, the service seeks to 0 and
            // the stored progress for the item key is zeroed. For any other track, only the stored
            // progress is zeroed, which needs the cache service. Rows are redrawn when something
            // changed.
            if (audioService != null && playlist != null) {
                boolean isRightTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                if (isRightTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                    }
                    actionTaken = true;
                } else {
                    // Allow changes for other than playing track
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        actionTaken = true;
                    }
                }
                if (actionTaken) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case 19:
            // Delete downloaded audio
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    // Deletion goes through the bound cache service or, without it, through a
                    // DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item2.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            // Unknown groups go to the superclass. Every handled group returns true, even when its
            // action was skipped.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index, and its group
     * selects the action in onContextItemSelected. A missing playlist or an invalid index adds
     * nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // shown.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Allow menu items if the per-button settings allow them
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return; 
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist and item exist, the item is
     * not a live stream, and telephony is present for ringtones. It stops at the first failure
     * with a toast; on success SetRingtoneService is started with the item, folder and type.
     */
    private void setAsSound(int i, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio366446.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                audioItem = playlist.getItem(i);
            }
        } else {
            Toast.makeText(Audio366446.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null) {
            Toast.makeText(Audio366446.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without telephony can still set notification and alarm sounds.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(Audio366446.this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise PHONE_TYPE_NONE means
     * there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * WRITE_SETTINGS is a special permission from API 23 (M), checked with
     * Settings.System.canWrite rather than the runtime permission call.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True if granted
            return Settings.System.canWrite(this);
        } else {
            // Granted on older OS versions
            return true;
        }
    }

    /**
     * Records the pending request, then on OK opens the system write-settings screen for this app
     * with request code 50, where onActivityResult resumes. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.alkitab"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrack = -1;
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * The activity's current index is set even when nothing is played. The item is looked up
     * through the adapter, so with no adapter or no service nothing starts.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(i) : null;
        if (item != null) {
            if (audioService != null) {
                // Makes the same hand-over as the play button, with the chosen index sent in the
                // intent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", i);
                startService(audioIntent);
                // Force load
                trackTitleView = null;
                // If the connection was lost, the play intent is reused to bind again; otherwise
                // the controls are repainted now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Saving goes through the manager's static current-playlist slot, so the manager reads the
     * activity's playlist object itself.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.alkitab.Audio366446.PlaylistManager.action.SAVE", null, this, Audio366446_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366446_playlist.json");
        // Cram the current playlist into the manager static
        Audio366446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Named preferences hold the shuffle and repeat modes. savePosition and refreshPlaylistView
     * use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The first fully visible row is saved as listIndex, with -1 (no fully visible row) stored as
     * 0; refreshPlaylistView scrolls back to it. Player state and current index are stored too
     * when a playlist exists.
     */
    private void savePosition() {
        // Save list index and previous player state
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf never returns null, so the playlist,
     * service and OFF fallbacks run only if getPrefs returns null. A stored name that is not a
     * constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same rules as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only with an audioService reference whose playlist isSamePlaylist with this activity's.
     * The receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved list position and runs any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Connect the adapter to the view
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366446));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play runs only if the service is stopped, or paused on a different playlist.
        // Operator precedence makes the test read isStopped() || (isPaused() && !samePlaylist), so
        // a paused track from this same playlist is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the method returns before clearing playlistPending.
                return;
            }
            playlistPending = false;
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView to be cached. The view is forced visible because blinking may have
        // left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Repaints the seek bar, times, title and buttons from the service. Without a service playing
     * this playlist, everything resets to the idle look with no_track.
     */
    void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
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
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only once the service reports prepared; until then
            // the bar stays at 0.
            boolean canSeek = audioService.isPrepared();
            if (canSeek) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no real title is shown yet.
                boolean hasTitle = ((trackTitleView != null) && (statusText != null) && !statusText.equals(getString(R.string.no_track)));
                if (!hasTitle) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String curTime = "";
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    curTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }
                setCurrentTimeText(curTime);
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                String remTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(remTime);
                if (audioService.isPlaying()) {
                    // Update progress once a second
                    seekBar.postDelayed(progressRunnable, 1000);
                } 
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags seek the service, and only while
            // it plays this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    ;
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    ;
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this playlist. For example,
        // while a different playlist plays, this screen shows the play button.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Return true if the given url is not null and not the last one that gave bad html.
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
        // A mutedColor of -1 means none, so the controls keep their background.
        if (mutedColor != -1) {
            toolbarSwatch = mutedColor;
            // Make background of music controls match main toolbar
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * An accentColor of -1 takes defaultColor from the toolbar theme's text colour; otherwise
     * defaultColor is the given colour. accentColor then becomes the theme's inactive variant of
     * defaultColor, or equals defaultColor when the theme attribute is missing.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                this.defaultColor = accentColor;
            }
        } else {
            this.defaultColor = accentColor;
        }
        this.accentColor = this.defaultColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.defaultColor);
        }


        // Transport buttons and time and title texts get defaultColor. The shuffle and repeat
        // indicators get accentColor until their update methods recolour them for the current
        // mode.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Off the main thread, reconciles the cache records of the playlist's items with the files on
     * disk and with the current playback state. onPostExecute redraws the rows when any record
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio366446 owner;

        @Override
        protected final void onCancelled() {
            ;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after the task is cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()){
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The owner's fields are read once at the start. Nothing is done unless both a
            // playlist and a cache service are present.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            if ((playlist != null) && (cacheService != null)) {
                // Both flags are read once before the loop: canPlayCached gates the file checks
                // and canQueueDownloads gates restarting queued downloads.
                boolean canPlayCached = NetworkUtils.isStorageReadable();
                boolean canQueueDownloads = NetworkUtils.isDownloadAllowed();
                AudioItem playingItem = null;
                if (owner.audioService != null) {
                    // If we are presently playing audio but not from the current playlist, preserve cache state
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.empty() is used as
                        // the playing item, and isPlayingThisPlaylist is false, so the final state
                        // update is skipped for every item.
                        playingItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String playUri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (cacheService.isTracked(playUri)) {
                                // Initialize with cache content info if present
                                CacheItem cacheItem = cacheService.getCacheItem(playUri);
                                // If the downloaded flag is set but the file is unusable, the flag
                                // is cleared. If the state is DOWNLOADED without the flag, the
                                // flag is set when the file is there; otherwise the state is reset
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(canPlayCached && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(playUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (canPlayCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(playUri, true);
                                    } else {
                                        cacheService.setStatus(playUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued items resume downloading when downloads are allowed.
                                // PLAYING or STREAMING records for anything other than the
                                // service's current item become STOPPED.
                                if (canQueueDownloads && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) ||(cacheState == CacheState.STREAMING)) {
                                    if (!(isPlayingThisPlaylist && isPlayingItem)) {
                                        cacheService.setStatus(playUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED when paused; other service states leave its
                            // record alone.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                // Update playing and paused state
                                if (owner.audioService.isPlaying()) {
                                    CacheState playState = owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    cacheService.setStatus(playUri, playState);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setStatus(playUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run and playback states
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String playUri = item.uri;
                            if (cacheService.isTracked(playUri)) {
                                // Initialize with cache content info if present
                                CacheItem cacheItem = cacheService.getCacheItem(playUri);
                                if (cacheItem.downloaded) {
                                    if (canPlayCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A downloaded item whose file is present needs no change.
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(playUri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (canPlayCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(playUri, true);
                                    } else {
                                        cacheService.setStatus(playUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    /**
     * With an empty body that does not call super, the superclass's handling of this hint never
     * runs.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
