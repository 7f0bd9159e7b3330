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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows, so onClick, onItemClick and onCreateItemContextMenu
 * are the entry points for user actions. The menu group ids below carry the chosen action and the
 * menu item id carries the row position.
 */
public class Audio367160 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean verboseLogging = true;

	/**
	 * A single static checker shared by every instance of this activity; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * and restored with the instance state, and updatePlayerUi compares it with the no_track
     * string to decide whether the title needs refreshing from the service.
     */
    private String statusText;
	/**
	 * Holds the last palette swatch from onToolbarSwatchReady and is used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;

    /**
     * -1 means the app name id is not looked up yet; onCreate fills it from AppInfo.
     */
    int appNameId = -1;

    /**
     * Holds which sound action (MENU_ITEM_RINGTONE, MENU_ITEM_NOTIFICATION or MENU_ITEM_ALARM) is
     * waiting for a permission; -1 means nothing is pending. The value survives the trip to the
     * system write-settings screen and is also used as the runtime permission request code, and it
     * is reset to -1 once the request is finished, refused or cancelled.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist position of the track whose sound assignment is waiting for a permission; -1 means
     * none. It is set and cleared together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart, so a preference change made while the
     * activity was stopped takes effect on return.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast instance is reused by showToast, so rapid mode toggles replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate runs as its last step.
	 * activeColor tints play, pause, previous, next and the time and title text, and inactiveColor
	 * tints the shuffle and repeat indicators while those modes are off.
	 */
	private int activeColor     = -536870913;
	private int inactiveColor   = -536870913;

    /**
     * True only between the player connection's onServiceConnected and its onServiceDisconnected,
     * or until onStop unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Set just before each bindService for the player, in onStart and in playTrack, so onStop
     * knows a pending binding still has to be released.
     */
    private boolean bindRequested = false;

    /**
     * Together with the three flags below, decides which entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Controls whether the toolbar share item is shown as an action button or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Set by cacheConnection and cleared when that connection drops. Each use checks it for null
     * and, for downloads and deletes, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Visibility that the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and the asset lookup failure path use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up in onCreate without a null check; playTrack, the state receivers and the cache
     * task all dereference it or its adapter.
     */
    protected RecyclerView playlistView;

    /**
     * Used to find the first fully visible row when saving and to scroll back to it when the
     * adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    private boolean configurationRetained;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is not cleared on
     * disconnect or in onStop, so it can still point at the service while serviceBound is false.
     */
    private AudioService audioService;

    /**
     * The list the activity shows. onServiceConnected can replace it with the service's own
     * instance when both describe the same playlist, so shuffle order and current index are then
     * shared with the player.
     */
    private Playlist playlist;

	/**
	 * A new PlaylistCacheTask is created on every cache-service connection, because an AsyncTask
	 * can run only once, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;

	private CacheServiceHandle cacheHandle;

    /**
     * Set from the return value of bindService in onStart, so a failed bind leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheServiceBound;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered with
	 * localBroadcastManager: onStart registers it when null, and onStop unregisters it and nulls
	 * the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looked up again on every updatePlayerUi call and nulled in onStop; progressUpdater stops
	 * reposting itself once it finds this null.
	 */
	private SeekBar seekBar;

	/**
	 * Cached by setCurrentTimeText and toggled by the blink runnable.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Cleared after playTrack and in onStop so the next setTrackTitle looks the view up again;
	 * updatePlayerUi also treats null as a sign that the title must be fetched from the service.
	 */
	private TextView trackTitleView;

	/**
	 * The play and pause buttons are kept in fields because updatePlayPauseButtons switches their
	 * visibility so that only one is shown.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Non-null only when the refresh item was kept in the options menu; startRefreshAnimation
     * defers its work while this is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation when it finds this set, and the flag is saved so a
     * recreated activity resumes the spinner.
     */
    private boolean startProgressWhenReady;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a service and a playlist uses it
     * once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True when the playlist is expandable; decides whether the refresh menu item is kept.
     */
    private boolean refreshActionNeeded;

    /**
     * Chooses between loading the playlist through the manager service and building it directly
     * from resources, and makes onStop save the list.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts once both the service and the playlist are ready; onCreate sets it
     * false.
     */
    private boolean startFromFirstTrack;

    /**
     * True while the track info dialog is shown; saved so that a recreated activity refills and
     * reshows it.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata lookup came back empty; a later lookup for the
     * same URI skips the network. It is volatile because the value is also read through
     * isNewFailedUrl.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose details are being fetched. A non-null value after recreation means a lookup
     * was in progress, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; it is cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * These texts fill the track info dialog; onPrepareDialog hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound assignment.
     */
    protected static final int SET_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. The group selects the action and the item id carries the row
     * position. The ringtone, notification and alarm values also double as runtime permission
     * request codes and as values of permissionRequestCode.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_TRACK = 14;
    private static final int MENU_ITEM_RESUME_TRACK = 15;
    private static final int MENU_ITEM_PAUSE_TRACK = 16;
    private static final int MENU_ITEM_STOP_TRACK = 17;
    private static final int MENU_ITEM_REWIND_TRACK = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Handles the player service connection: it adopts or pushes the playlist, runs any pending
     * autoplay and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is read through the binder's serviceRef and may be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            isDebugEnabled();
            // Restarts the blinking time text at once when reconnecting to a player that is paused
            // on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty list that is the same playlist, the
                // activity switches to the service's instance and its adapter follows. If the
                // service list is empty or missing, the activity's list is pushed to the service.
                // If the service holds a different non-empty list, it is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isAutoResumeEnabled());
                        isAutoResumeEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isAutoResumeEnabled());
                }
                isAutoResumeEnabled();
                // The requested track plays only when the service is stopped, or paused on some
                // other list; && binds tighter than ||. Example: paused on this same list gives
                // sameList true, so nothing restarts, but the index is still cleared.
                if (autoPlayTrackIndex >= 0)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirstTrack = false;
                }
                else if (startFromFirstTrack)
                {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }
            // Redraws the shuffle and repeat indicators, which read the stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Selects the shared cache file first and merges this activity's own file into it,
            // then starts the reconciliation task. The task reads audioCacheService from the
            // activity, so it has to start after the field is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio367160_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio367160.this;
            cacheTask.execute();
            isAutoResumeEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Marks the cache service as gone so later calls take the intent fallbacks.
            cacheServiceBound = false;
            // The cache handle is dropped when the service connection is lost.
            cacheHandle = null;
            audioCacheService = null;
            isAutoResumeEnabled();
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible and then inverts it, so the time text alternates
            // between shown and hidden; BlinkController decides when ticks happen.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time text to the service position, then reposts itself
     * after 1000 ms while the service is playing. It stops once playback stops or onStop has
     * nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (Audio367160.this.seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the service reports no position, so the text shows "0:00".
                    if (currentTime != -1)
                    {
                        Audio367160.this.seekBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    }
                    else
                    {
                        Audio367160.this.seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                    	Audio367160.this.seekBar.postDelayed(Audio367160.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    private static boolean isUiRefreshEnabled()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    /**
     * Returns a fixed false. In onServiceConnected the value is passed to setAutoResume; every
     * other call ignores the result.
     */
    private static boolean isAutoResumeEnabled()
    {
        return false;
    }

    /**
     * Converts a millisecond count to display text through TimeFormatter.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

	/**
	 * Setup order: inflate the controls, wire the buttons, prepare the list view, restore saved
	 * state, read the autoplay extra, obtain the playlist, then load the ad, record the rotation
	 * and apply the colors.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio367160_activity_title);

        // The controls bar comes from a ViewStub; it is inflated with the music_controls layout
        // and hidden if inflation yields no view.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View view = musicControlsViewStub.inflate();
            if (view == null)
            {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // A fixed size tells RecyclerView that changes in the rows do not change its own size, so
        // it can skip relayout of the parent.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // True when saved state shows the info dialog was open or a lookup was unfinished; in that
        // case the playlist load below uses a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored title immediately, before the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // When the manager is not already loading: an expandable playlist is requested from the
        // manager, and any other playlist is built directly. When a load is already running, for
        // example after a configuration change, no second request is sent; the pending broadcast
        // will deliver the list.
        if (!Audio367160_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio367160_track_types, R.array.Audio367160_track_files);
            if (this.playlistExpandable)
            {
                refreshActionNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; the value drops to 0 while track info is
                // being restored.
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                if (this.showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                loadPlaylistWithin(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built in place from the resource arrays,
                // with the stored shuffle and repeat modes, and shown at once without any manager
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio367160/playlist_832659_670689_367160";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio367160_track_files, R.array.Audio367160_track_titles, R.array.Audio367160_track_descriptions, R.array.Audio367160_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio367160_track_types, R.array.Audio367160_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }

            // When an expansion is under way, the spinner is shown; if the menu does not exist yet
            // the start is deferred through startProgressWhenReady.
            if (Audio367160_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume change should just affect audio track
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stores the rotation only when a default display is present.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady can recolor later with a
        // palette color.
        applyThemeColors(-1);
	}

    /**
     * Sends a LOAD request for the JSON playlist file with the maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
     * expand the playlist from resources.
     */
    private void loadPlaylistWithin(long within)
    {
        Intent intent = new Intent("com.mivorio.alkitab.Audio367160.PlaylistManager.action.LOAD", null, this, Audio367160_PlaylistManager.class);

        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367160_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", within);

        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the metadata lookup so its callback does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clearing the reference makes late receivers and posted runnables see no service.
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Every key written here must match the key read in onCreate; the bundle keeps track info,
     * refresh flags and the title across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Binds the player and cache services and registers the three local receivers, then redraws
     * the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

	    // Preferences could have changed between onStart() calls
	    playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending; onStop
        // clears both flags. This only binds, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !this.bindRequested)
        {
        	bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which keeps a receiver from
        // being registered twice if onStart runs again without onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the connection completes. If an earlier start left a service reference, that
        // state shows right away; otherwise the controls reset to the no-track state.
        updatePlayerUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * stops the spinner and blinking.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio367160_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // A binding that is still pending has to be released too, since bindService registered the
        // connection; both flags clear so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes progressUpdater stop at its next tick and forces fresh
        // lookups after restart.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

	/**
	 * For an expandable playlist, reacts to what the manager did while the activity was stopped:
	 * an expanded list is expanded again and a saved list is reloaded with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.onActivityRestart();

            PlaylistStatus status = Audio367160_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylistWithin(maxAge);
            }
		}
	}

    /**
     * Stores the list scroll row, player state and current track in this activity's preferences on
     * every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configurationRetained = false;
    }

    /**
     * Flags that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Does nothing here; the base class's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Inflates the options menu, then either pins the share item with its icon or removes it, and
     * keeps the refresh item only when refresh is needed. A refresh requested before this point
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. For shuffle, any mode other than
     * SEQUENTIAL checks "on"; for repeat, modes other than ONE_TRACK and ALL_TRACKS check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio367160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

    /**
     * Receives the palette result; textColor is handed to applyThemeColors and becomes the active
     * control color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color, and the controls' background is left as it is.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Resolves the active color from the argument, or from the toolbar theme's text color when the
     * argument is -1; a theme id of 0 keeps the current color. The inactive color is derived from
     * it, and both are applied as SRC_IN filters, which paint the icon shapes in a single color.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            // Lower the alpha of the inactive color
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView control;
        control = (ImageView) findViewById(R.id.play);
        if (control != null)
            control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView) findViewById(R.id.pause);
        if (control != null)
            control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textControl = (TextView) findViewById(R.id.track_title);
        if (textControl != null)
            textControl.setTextColor(this.activeColor);
        textControl = (TextView) findViewById(R.id.time_current);
        if (textControl != null)
            textControl.setTextColor(this.activeColor);
        control = (ImageView) findViewById(R.id.prev);
        if (control != null)
            control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView) findViewById(R.id.next);
        if (control != null)
            control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null)
            control.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null)
            control.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        textControl = (TextView) findViewById(R.id.time_total);
        if (textControl != null)
            textControl.setTextColor(this.activeColor);
    }

	/**
	 * Refresh saves the scroll and player state before asking the manager to rebuild the list.
	 * Share prefers the service's prepared track, appending its URI when shareable, falls back to
	 * the playlist's current item and then to the app name. Repeat choices need a playlist, but
	 * shuffle choices do not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share:
				{
					String cachedText = "";
					if (this.audioService != null && this.audioService.isPrepared()) {
						String title = this.audioService.getNowPlayingText();
						// The text is used only when it is not empty and is not the no_track
						// placeholder. Example: "Song" becomes the listening_to string formatted
						// with "Song".
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							cachedText = getString(R.string.listening_to, title);
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasShareableUri()) {
							if (cachedText.length() > 0)
								cachedText += " ";
							cachedText += audioItem.uri;
						}
					} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						cachedText = buildListeningText(this.playlist.getCurrentItem());
					}

					if (cachedText.length() == 0)
						cachedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, cachedText);
					startActivity(intent);

					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		// Items not handled here, including repeat choices made with no playlist, go to the base
		// class.
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

    /**
     * Returning from the write-settings screen: if the permission is now granted and a request is
     * pending, the chain continues with the storage permission step, which clears the pending
     * state itself; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SET_WRITE_SETTINGS_REQUEST)
        {
            boolean granted = canWriteSettings();
            if (granted)
            {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    checkStoragePermissionThenSave(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the menu group ids 1 to 3. A grant assigns the pending track as
     * ringtone, notification or alarm sound, and the pending state is cleared whatever the
     * outcome, including for codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event"; callers discard the result.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Transport buttons. Play, pause and stop talk to the service. Previous and next go to the
     * service only while it plays this playlist; otherwise they just move the activity's own
     * current index and redraw the rows. The shuffle indicator toggles, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                // Hands the activity's list to the service before the PLAY request so the index in
                // the intent refers to this list; 0 is sent when there is no playlist.
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;

                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Applies the mode to the activity's list, shuffling it when the mode is SHUFFLE, then to the
     * service's list. The mode is persisted with commit, which writes synchronously, so the next
     * getShuffleMode sees it, and an optional toast confirms the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null)
            serviceList = this.audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't reshuffle the service's playlist again if it has the same items as ours
                boolean equals = (this.playlist != null) ? serviceList.hasSameOrder(this.playlist) : false;
                if (!equals)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The default case falls through to SEQUENTIAL. SHUFFLE changes only the tint and keeps the
     * current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's list, then updates the icon, stores the
     * mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK gets its own drawable; OFF and ALL_TRACKS share one drawable and differ only in
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Preference keys in the shared mode file; the stored values are enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getModePreferences()
    {
        // Shuffle and repeat modes live in the shared file "com.mivorio.alkitab.AudioActivity".
        // This is separate from the per-activity file that savePlaybackState writes.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored name with OFF as the default and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode. The playlist, then the
     * service, then OFF are consulted only when no value came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            String playlistModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (this.audioService != null)
            	playlistMode = this.audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Forces the time text visible again, since the blinker may have stopped while the text was
     * hidden; nothing happens when the time view was never looked up.
     */
    private void stopBlinking()
	{
		if (blinker != null && this.currentTimeView != null)
		{
			blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
	public void onItemClick(int position)
	{
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Builds the row menu only for a valid position. Each entry uses its action as group id and
     * the position as item id, which onContextItemSelected reads back. The ringtone entry needs a
     * device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        AudioItem item = null;
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            item = this.playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(MENU_ITEM_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && isPhoneCapable())
            {
                contextMenu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                contextMenu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                contextMenu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                contextMenu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * The requested playing state counts only when the service is playing this playlist, so
	 * playback of another list shows Play. Exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index, into this activity's private preferences; refreshPlaylistAdapter scrolls back
	 * to the stored row.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager == null)
			return;

        int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (idx ==  RecyclerView.NO_POSITION)
            idx = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", idx);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
	}

    /**
     * True only when a service exists, a playlist exists, and the service's list is the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, scrolls to the saved row,
     * then runs the same one-time autoplay rule as onServiceConnected. Without an autoplay index
     * it returns early unless startFromFirstTrack is set, and in that case it plays track 0 under
     * the same stopped-or-paused-elsewhere condition.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.playlistView == null)
            return;

        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio367160));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrackIndex >= 0)
            {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList)
                    playTrack(this.autoPlayTrackIndex);
                this.autoPlayTrackIndex = -1;
            }
            else
            {
                if (!this.startFromFirstTrack)
                    return;
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            this.startFromFirstTrack = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void adoptPlaylist(Playlist newPlaylist)
    {
        // Carries the service's position over to a newly loaded list. When the service list is not
        // equal to the current list, it must be the same playlist as the new one, or the method
        // returns without handing anything over. The service's index is kept if it still points at
        // the playing item; otherwise the playing item is looked up in the new list by item, then
        // by URI. Example: stale index 3, playing item found at 5, so the new list's index becomes
        // 5.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(this.playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the player state so the new list's state matches the service even when
                // the index mapping was skipped.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with the stored modes, hand it to the service and refresh the list.
     * NOT_LOADED starts an expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares the service with the old
                // list: true when a service exists and its list is missing or is the same playlist
                // as the old one.
                boolean serviceHasSameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio367160.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Use the new list
                Playlist playlist = Audio367160_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio367160.this.playlist = playlist;

                    Audio367160.this.playlist.repeatMode = repeatMode;
                    Audio367160.this.playlist.shuffleMode = playlistMode;

                    adoptPlaylist(Audio367160.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // A freshly loaded list is saved back through the manager; the EXPANDED branch
                    // skips this because the expand request already asks the manager to save.
                    savePlaylist();

                    if (serviceHasSameList)
                    {
                        audioService.setPlaylist(Audio367160.this.playlist);
                        audioService.startPosition = 0;
                    }

                    isUiRefreshEnabled();
                    updatePlayerUi();
                    isDebugEnabled();
                    // Restarts the blinking time text when the new list belongs to a paused
                    // player.
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                    isAutoResumeEnabled();
                }
            }
            else if ("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio367160.this.expandPlaylist();
            }
            else if ("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasSameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio367160.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Use the new list
                Playlist playlist = Audio367160_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio367160.this.playlist = playlist;

                    Audio367160.this.playlist.repeatMode = repeatMode;
                    Audio367160.this.playlist.shuffleMode = playlistMode;

                    adoptPlaylist(Audio367160.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (serviceHasSameList)
                    {
                        audioService.setPlaylist(Audio367160.this.playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoResumeEnabled();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.alkitab.Audio367160.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu item the request is
     * recorded in startProgressWhenReady, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean deferred = true;
        if (this.refreshMenuItem != null)
        {
            deferred = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = deferred;
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears any deferred request so a later menu creation does not restart the spinner.
        this.startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoResumeEnabled();
        }
    }

    /**
     * Moves the activity's list to the index and reads the item through the adapter, so the
     * adapter must be set. The play request is sent only when the item and the service both exist,
     * with auto-resume off. When the service is not yet bound, the play intent is also used to
     * bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index)
    {
	    if (this.playlist != null)
	    	this.playlist.setCurrentIndex(index);

    	PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
    	AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    	if (item != null && this.audioService != null)
    	{
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updatePlayerUi to take the new title from the service.
            trackTitleView = null;

            if (!this.serviceBound)
            {
                // The service may not be connected yet, so bind to it now
                this.bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

	/**
	 * Redraws the transport area. When the service plays this list: if prepared, the bar range is
	 * the track duration, position and times come from the service, and progressUpdater starts
	 * while playing; a seek listener is attached. Otherwise the bar is disabled and reset and the
	 * title shows no_track.
	 */
	void updatePlayerUi()
    {
    	this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched from the service only when no title view is cached, no
                    // title is stored, or the stored title is the no_track text, so an error
                    // message stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxTime = this.audioService.getDuration();
                    setTotalTimeText((maxTime != -1) ? TimeFormatter.format(maxTime) : "0:00");
                    if (this.audioService.isPlaying())
                    {
                    	this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. The service seeks only while it plays this list,
                        // but the time text follows the thumb in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (Audio367160.this.isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the time text, looking the bar up first when onStop cleared it.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then appends the URI when
	 * shareable, and wraps the result in listening_to. Example: title "Song", album "A", year
	 * "1999", no artist gives "Song (A, 1999)". With no title it uses the bare URI; with neither
	 * it returns "".
	 */
	private String buildListeningText(AudioItem audioItem)
    {
        String trackTitle = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                trackTitle = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", ";
                            trackTitle += artist;
                            if (hasYear)
                            {
                                trackTitle += ", ";
                                trackTitle += year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                trackTitle = audioItem.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Publishes an expander-built playlist with the stored modes as the manager's current list,
     * then sends an EXPAND request naming the resource arrays and the JSON file, with
     * save-after-expanding on. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.alkitab.Audio367160.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio367160_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio367160/playlist_832659_670689_367160";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.shuffleMode = playlistMode;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Audio367160_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367160_track_files);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367160_track_titles);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367160_track_descriptions);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367160_track_types);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367160_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

	/**
	 * Stores the text even when the view is missing, so it is saved and shown once the view
	 * exists.
	 */
	private void setTrackTitle(String title)
	{
        this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }

    private void setTotalTimeText(String timeString)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeString);
    }

    private void setCurrentTimeText(String timeString)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeString);
    }

    /**
     * Receives the player's local broadcasts and ignores all of them while the service is not
     * playing this playlist. The state names in the STATE extra must match
     * AudioService.PlaybackState, or valueOf throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	if (!isPlayingThisPlaylist())
        		return;

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                    	// Preparing shows the pause button right away and resets the progress, so
                    	// the controls react before playback starts.
                    	if (audioService != null)
                    	{
                            setTrackTitle(audioService.getNowPlayingText());
                    	}

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio367160.this.seekBar != null)
                            Audio367160.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked when playback stops, but the no_track
                        // placeholder is left as is.
                        if (Audio367160.this.statusText != null && !Audio367160.this.statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing:
                    {
                        isUiRefreshEnabled();
                        updatePlayerUi();
		                updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
            	// Every state change redraws the rows, which show per-track play state.
            	RecyclerView.Adapter adapter = Audio367160.this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio367160.this.seekBar != null)
                {
                    // The position extra is in the same units as the bar; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                    Audio367160.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isDebugEnabled();
                return;
            }
            if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String newNowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the player is stopped and a
                // real title is shown, the title is blanked instead, matching the Stopped branch.
                if (newNowPlayingText == null || newNowPlayingText.length() == 0)
                {
                    newNowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio367160.this.statusText != null && !Audio367160.this.statusText.equals(getString(R.string.no_track)))
                {
                    newNowPlayingText = "";
                }

                setTrackTitle(newNowPlayingText);
                return;
            }
            if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.mivorio.alkitab.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Records the pending action and track, then checks the storage permission. If missing, it
     * asks directly or first explains through a confirm dialog, using the action as request code
     * so onRequestPermissionsResult can resume. If granted, the sound is assigned at once and the
     * pending state cleared.
     */
    private void checkStoragePermissionThenSave(int permissionRequestCode, int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldRationalize = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRationalize)
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio367160.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time, which still holds the code
                                // recorded above unless a cancel cleared it.
                                ActivityCompat.requestPermissions(Audio367160.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio367160.this.permissionRequestCode);
                                break;
                            default:
                                Audio367160.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelConfirmAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio367160.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, confirmAction, cancelConfirmAction);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
            return;
        }

        switch (permissionRequestCode)
        {
            case MENU_ITEM_RINGTONE:
            {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case MENU_ITEM_NOTIFICATION:
            {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case MENU_ITEM_ALARM:
            {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An item id of -1 means no row position and goes to the base class. Otherwise the group id
     * picks the action and the item id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_ITEM_SHOW_TRACK_INFO:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.trackInfoItem = audioItem;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // trackInfoItem.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            // Sound assignment needs the write-settings permission first (API 23 and later), then
            // storage permission, and only then runs setRingtoneForTrack.
            case MENU_ITEM_RINGTONE:
            {
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSave(MENU_ITEM_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, itemIndex);
                }
                return true;
            }
            case MENU_ITEM_NOTIFICATION:
            {
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSave(MENU_ITEM_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, itemIndex);
                }
                return true;
            }
            case MENU_ITEM_ALARM:
            {
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSave(MENU_ITEM_ALARM, itemIndex);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_ALARM, itemIndex);
                }
                return true;
            }
            case MENU_ITEM_SHARE:
            {
                if (this.shareMenuEnabled)
                {
                    Intent sharingIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String cachedText = buildListeningText(audioItem);

                            if (cachedText.length() == 0)
                                cachedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, cachedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
                return true;
            }
            // Builds a PLAY intent for this row, carrying the playlist id, the manager prefix, the
            // title and a nested PendingIntent that reloads the playlist file. The download is
            // started with that PendingIntent so playback begins once it finishes, either directly
            // through the bound cache service or through a DOWNLOAD intent.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator.nextId keep the play and load
                        // PendingIntents apart. Extras do not make PendingIntents distinct, so
                        // equal intents with equal codes would be reused.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio367160_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
                        Intent loadIntent = Audio367160_PlaylistManager.createLoadIntent(this, "Audio367160_playlist.json");
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to hand to the download, so an
                        // error toast is shown instead.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case MENU_ITEM_DOWNLOAD:
            {
                // Download only; the fallback intent sets AUTOPLAY false.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case MENU_ITEM_CANCEL_DOWNLOAD:
            {
                // A download can be cancelled only through the bound cache service; without it the
                // tap does nothing.
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            case MENU_ITEM_PLAY_TRACK:
            case MENU_ITEM_RESUME_TRACK:
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; clicks on other rows are consumed without effect.
            case MENU_ITEM_PAUSE_TRACK:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean isInList = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
                    if (isInList)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case MENU_ITEM_STOP_TRACK:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean isInList = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
                    if (isInList)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);

                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // For the current track, the player seeks to 0 and the stored progress resets. For any
            // other row only the stored progress resets, which needs the cache service. The rows
            // redraw only when one of those happened.
            case MENU_ITEM_REWIND_TRACK:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean handled = false;
                    boolean isInList = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
                    if (isInList)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(this.playlist.getItemKey(itemIndex), 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(this.playlist.getItemKey(itemIndex), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case MENU_ITEM_DELETE_DOWNLOAD:
            {
                // Removes the cached copy directly or through a DELETE intent when the cache
                // service is not bound.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps a cache file name to its path through the cache service; false without a service or for
     * a null or empty name.
     */
    private boolean isCachedFileOnDisk(String path)
    {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Runs in the background after each cache-service connection. It reconciles the cache records
     * of this list's tracks with the files on disk and with playback, reading the activity's
     * fields directly, and returns whether any record changed so onPostExecute can redraw.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
    	Audio367160 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    // playing means the service holds this same playlist; the loop stops early
                    // when the task is cancelled.
                    boolean playing = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, playingItem is AudioItem.empty(), so no
                    // item in this list matches as current.
                    AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean current = item.isSameTrack(playingItem);
                        if (cacheService.isTracked(uri))
                        {
                            CacheItem saved = cacheService.getCacheItem(uri);
                            if (saved.downloaded)
                            {
                                // A record stays flagged as downloaded only while storage is
                                // readable and the cached file exists; otherwise the flag is
                                // cleared.
                                if (!(storageReadable && this.activity.isCachedFileOnDisk(saved.fileName)))
                                {
                                    cacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (saved.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageReadable && this.activity.isCachedFileOnDisk(saved.fileName))
                                {
                                    cacheService.setDownloadedFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState savedState = saved.state;
                            // Queued downloads are restarted only when downloads are allowed, and
                            // never for live streams or items that are not downloadable.
                            if (downloadAllowed && savedState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.download(item.uri);
                            }
                            else if ((savedState == CacheItem.CacheState.PLAYING || savedState == CacheItem.CacheState.STREAMING) && (!playing || !current))
                            {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is stamped STREAMING, PLAYING or PAUSED from the live
                        // service. In any other state, such as stopped, the record is left alone.
                        if (playing && current)
                        {
                            CacheItem.CacheState state;
                            if (this.activity.audioService.isPlaying())
                            {
                                state = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!this.activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // With no player, only the downloaded flags are reconciled; playback states
                    // are untouched. Example: a record flagged downloaded whose file is gone gets
                    // the flag cleared and counts as a change.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!cacheService.isTracked(uri))
                            continue;
                        CacheItem saved = cacheService.getCacheItem(uri);
                        if (saved.downloaded)
                        {
                            if (storageReadable && this.activity.isCachedFileOnDisk(saved.fileName))
                                continue;
                            cacheService.setDownloadedFlag(uri, false);
                        }
                        else
                        {
                            if (saved.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageReadable && this.activity.isCachedFileOnDisk(saved.fileName))
                            {
                                cacheService.setDownloadedFlag(uri, true);
                            }
                            else
                            {
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else if (currentPlaylist != null)
            {
            	AudioCacheService audioCacheService = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn when the task was cancelled, nothing changed, or the list view is
            // gone.
            if (this.isCancelled() || !changed.booleanValue() || this.activity.playlistView == null)
                return;
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Before API 23 (M) the permission is granted at install, so the result there is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Records the pending action and asks through a dialog. OK opens the system write-settings
     * screen for this package, whose result returns to onActivityResult with
     * SET_WRITE_SETTINGS_REQUEST; Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio367160.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.alkitab"));
                        startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        Audio367160.this.permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelConfirmAction = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio367160.this.permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, confirmAction, cancelConfirmAction);
    }

    /**
     * True when no TelephonyManager is available; otherwise false only for PHONE_TYPE_NONE, as on
     * a device without a phone radio.
     */
    private boolean isPhoneCapable()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneCapable = true;

        if (tm != null)
            isPhoneCapable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhoneCapable;
    }

    /**
     * The list reaches the manager through setCurrentPlaylist rather than the intent, so it is
     * published before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.alkitab.Audio367160.PlaylistManager.action.SAVE", null, this, Audio367160_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367160_playlist.json");
        Audio367160_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and so are
     * ringtones on devices without a phone radio. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the ringtone type, and reports back by broadcast.
     */
    private void setRingtoneForTrack(int index, int type)
    {
    	boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted)
        {
            int messageId = R.string.unable_to_set_no_external_storage;
            String error = getString(messageId, getSoundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
    	    AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int messageId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                messageId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                messageId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    // Returns true if the URL differs from the last one whose lookup failed
    private boolean isNewFailedUrl(String url)
    {
        // A null URL counts as not new.
        return (url != null) && (!url.equals(Audio367160.this.lastFailedUrl));
    }

    /**
     * With a non-empty result, the title becomes the item title, a blank line and the song title,
     * and the shoutcast block lists status, listeners, peak, maximum and bitrate on separate
     * lines. Example: "Radio X" with song "Tune" gives "Radio X", a blank line, then "Tune".
     * Artist, album and year are blanked so those sections hide.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item first, so saving state no longer records a pending lookup. The
     * dialog swap is posted to the main-thread handler, and an empty result for a live stream
     * records its URI so the next request skips the network.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        Audio367160.this.trackInfoTask = null;
        Audio367160.this.trackInfoItem = null;

        if (Audio367160.this.handler != null)
        {
            Audio367160.this.handler.post(
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            Audio367160.this.removeDialog(DIALOG_PROGRESS);
                            Audio367160.this.setTrackInfo(item, result);
                            Audio367160.this.trackInfoScrollY = 0;
                            Audio367160.this.showingTrackInfo = true;
                            Audio367160.this.showDialog(DIALOG_TRACK_INFO);
                            if (item.type.isLiveStream() && result == DownloadResult.empty() && Audio367160.this.isNewFailedUrl(item.uri))
                                Audio367160.this.lastFailedUrl = item.uri;
                        }
                    }
            );
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill; OK or
     * cancel marks it closed. The progress dialog is indeterminate, and cancelling it aborts a
     * running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                Audio367160.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(Audio367160.this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio367160.this.showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio367160.this.showingTrackInfo = false;
                        }

                    }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                CharSequence message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio367160.this.trackInfoTask != null) {
                            Audio367160.this.trackInfoTask.cancel(true);
                            Audio367160.this.trackInfoTask = null;
                            Audio367160.this.trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the stored texts: the title falls back to track_has_no_title, and
     * each of the five sections shows its heading, rule and text only when its text is non-empty.
     * For the progress dialog it starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            default:
                break;

            case DIALOG_TRACK_INFO:
                if (Audio367160.this.showingTrackInfo && Audio367160.this.trackInfoView != null)
                {
                    TextView textView = null;
                    View view = null;

                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    view = Audio367160.this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = Audio367160.this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.artist_text);
                    if ((Audio367160.this.trackInfoArtist != null) && (Audio367160.this.trackInfoArtist.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(Audio367160.this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = Audio367160.this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = Audio367160.this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.album_text);
                    if ((Audio367160.this.trackInfoAlbum != null) && (Audio367160.this.trackInfoAlbum.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(Audio367160.this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = Audio367160.this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = Audio367160.this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.year_text);
                    if ((Audio367160.this.trackInfoYear != null) && (Audio367160.this.trackInfoYear.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(Audio367160.this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = Audio367160.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = Audio367160.this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((Audio367160.this.trackInfoShoutcast != null) && (Audio367160.this.trackInfoShoutcast.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(Audio367160.this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = Audio367160.this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = Audio367160.this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) Audio367160.this.trackInfoView.findViewById(R.id.description_text);
                    if ((Audio367160.this.trackInfoDescription != null) && (Audio367160.this.trackInfoDescription.length() > 0))
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after the new
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) Audio367160.this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                    new Runnable() {
                                      @Override
                                      public void run()
                                      {
                                        scrollView.scrollTo(0, Audio367160.this.trackInfoScrollY);
                                      }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams use MetadataFetchTask unless their URI already failed, in which case
            // the empty result is shown at once. Assets are read through AssetInfoTask, and other
            // tracks through StreamMetadataTask. Without an item, the progress dialog is removed
            // through the handler.
            case DIALOG_PROGRESS:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewFailedUrl(item.uri))
                        {
                            this.trackInfoItem = item;
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataFetched(DownloadResult result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onMetadataFailed()
                                {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    this.trackInfoItem = item;
                    // On success the fields are filled here directly, because this result carries
                    // artist, album and year, which setTrackInfo would blank.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String artist, String album, String year)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onTrackInfoFailed()
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = item.uri;
                            String subfolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the URI when a
                            // folder is set. Example: folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3".
                            String fullPath = (subfolder != null && !"".equals(subfolder)) ? subfolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (Audio367160.this.handler != null)
                            {
                                Audio367160.this.handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    }
                                );
                            }
                            return;
                        }
                    }
                    StreamMetadataTask fileInfoTask = new StreamMetadataTask(listener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] { item.uri });
                    return;
                }

                // Dismisses the progress dialog when there is no item to look up, for example
                // after onDestroy cleared it.
                if (Audio367160.this.handler != null)
                {
                    Audio367160.this.handler.post(
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    Audio367160.this.removeDialog(DIALOG_PROGRESS);
                                }
                            }
                    );
                }
                break;
            }
        }
    }
}
