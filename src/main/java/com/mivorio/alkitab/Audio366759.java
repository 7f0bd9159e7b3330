/*
 * Shows one fixed audio playlist in a RecyclerView with a play, pause, seek and shuffle/repeat
 * control bar. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. An expandable playlist is loaded, expanded and saved by
 * Audio366759_PlaylistManager, which answers with local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into UI updates. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them, so calls into the services
 * first check their references for null. After the cache service connects, CacheSyncTask matches
 * its records with files on disk in the background.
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
 * Serves as the click listener for the control bar buttons and as both listeners of
 * PlaylistAdapter, so refreshTrackList passes this same object three times. Row taps go to
 * onItemClick and row long presses to onCreateItemContextMenu.
 */
public class Audio366759 extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  private static boolean featureEnabled = true;

  // Ringtone types handed to SetRingtoneService.
  private static final int TYPE_RINGTONE = 1;
  /**
   * The values 1, 2 and 4 equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
   * Because of that, onRequestPermissionsResult can pass these constants while
   * setRingtoneWithPermission passes the RingtoneManager ones, and getRingtoneTypeName accepts
   * both.
   */
  private static final int TYPE_ALARM = 4;
  private static final int TYPE_NOTIFICATION = 2;

  // Context menu groups; the first three also serve as permission request codes.
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  /**
   * Handled ahead of the switch in onContextItemSelected: it starts the track info lookup and does
   * not run a playback action.
   */
  private static final int MENU_TRACK_INFO = 6;
  /**
   * Every group from here to 19 ends in onContextItemSelected with a true return, whether or not
   * its action could run, so the base class never sees these items.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ADD_TO_DOWNLOADS = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_PLAY_ROW = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESTART = 18;
  private static final int MENU_REMOVE_FROM_DOWNLOADS = 19;

  /**
   * Kept apart from the permission request codes 1 to 3, because onActivityResult uses it to
   * recognise the return from the system write-settings screen.
   */
  private static final int REQUEST_CHANGE_SETTING = 50;

  /**
   * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

  private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

  /**
   * Static, so every instance of this activity shares one checker. It is used only by
   * isParentReachable.
   */
  private final static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  /**
   * Stays -1 until onCreate looks it up. The share text uses it as a fallback when a track gives
   * no text.
   */
  int appNameId = -1;

  private int activeColor = -536870913;

  private int inactiveColor = -536870913;

  /**
   * Together with pendingTrackIndex, this remembers which menu group and which track index a
   * ringtone request belongs to while a permission dialog or the settings screen is open. A value
   * of -1 means nothing is pending, and both are reset to -1 as soon as the request is finished,
   * refused or cancelled.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set only in onServiceConnected, so the service reference is usable only after it turns true.
   * bindRequested covers the time between the bindService call and the connection, so onStart does
   * not bind a second time and onStop still unbinds a connection that is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean blinkState = false;
  // Toggles the current time display while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // currentTimeView is looked up lazily by setCurrentTimeText. Until that happens, ticks do
      // nothing and blinkState stays the same.
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Created together with the activity on the main thread, so the Runnables that the metadata
   * callbacks post here always touch dialogs and fields on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;

  /**
   * All five flags start true and nothing shown here changes them. They gate the entries of the
   * row context menu, their handlers and the toolbar share action.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;

  /**
   * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
   * registers only the null ones, and onStop unregisters each one and sets it back to null.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Created once and reused by showToast, so a quick series of shuffle or repeat toggles replaces
   * the visible text instead of queueing several toasts.
   */
  private Toast toast = null;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private View trackInfoView;
  /**
   * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
   * action clear it. It is saved in the bundle so the dialog's contents can be rebuilt after
   * recreation.
   */
  boolean showingTrackInfo;

  /**
   * These trackInfo strings are filled by the info lookup just before
   * showDialog(DIALOG_TRACK_INFO). onPrepareDialog reads them back, and onSaveInstanceState stores
   * them so a recreated activity can show the same dialog again.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. It is captured on save and applied
   * again in onPrepareDialog, and it is reset to 0 for every new lookup.
   */
  int trackInfoScrollY;

  /**
   * These view references are filled lazily. onStop clears trackTitleView and seekBar, which makes
   * the next refreshPlaybackUi look them up again and write a fresh title.
   */
  private TextView trackTitleView;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private SeekBar seekBar;

  /**
   * The list this screen shows. It can be swapped for the service's own instance when both
   * describe the same playlist, so that the current index and player state are shared.
   */
  private Playlist playlist;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
   * Once a service and a playlist are both present it is used one time, in onServiceConnected or
   * refreshTrackList, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Asks for track 0 to be played once the service is present. onCreate always clears it.
   */
  private boolean autoPlayPending;

  /**
   * When true, the playlist comes through Audio366759_PlaylistManager by load or expand requests.
   * When false, onCreate builds it directly from the resource arrays.
   */
  private boolean playlistExpandable;

  /**
   * The last text passed to setTrackTitle. It is saved across recreation, and several places
   * compare it with the no_track string to decide whether a title may be replaced.
   */
  private String statusText;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
   * playlists and saved across recreation.
   */
  private boolean refreshNeeded;

  private boolean startProgressWhenReady;

  /**
   * Null until the menu exists, and also null when the refresh item has been removed. Both refresh
   * progress methods check it for that reason.
   */
  private MenuItem refreshMenuItem;

  protected RecyclerView recyclerView;

  private AudioService audioService;

  /**
   * Binding path: onServiceConnected takes the service out of the binder, refreshes the control
   * bar, and then works out which playlist object the screen and the service will share. Any
   * autoplay request waiting for the service runs here.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder only holds a reference to the service. The null checks on audioService below
      // make this callback also handle the case where that reference yields nothing.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist hand-off below, so the control bar already reflects whatever the
      // service is doing at the moment it connects.
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null)
            blinker.start();
        }
      }
      // If the service has no tracks, it is given this screen's list. If it holds the same
      // playlist, the screen adopts the service's instance and points the adapter at it. If it
      // holds a different playlist, the service is left as it is.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // From here on the screen and the service share one object, so index changes made on
          // either side are seen by both.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // A requested track starts only if the service is stopped, or is paused on a different
        // playlist. For example, a service paused on this same playlist keeps its paused track.
        // The request is cleared either way, so a later rebind does not replay it.
        if (autoPlayTrack >= 0) {
          boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators show the modes stored in preferences, not the playlist's fields.
      // setShuffleMode and setRepeatMode keep the two in step.
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      updateShuffleIndicator(shuffleMode);
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService still points at the old service, so code relying on
      // it must also consult serviceBound.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;

  private boolean cacheBound;

  /**
   * A new CacheSyncTask starts each time the cache service connects. onStop cancels it before
   * unbinding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio366759_cache.dat");
      // The task reads activity.playlist and the service references on its worker thread, which is
      // why activity is assigned before execute.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio366759.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clearing the reference makes the download, delete and progress actions in
      // onContextItemSelected fall back to startService intents, or skip the action, until the
      // service connects again.
      cacheBound = false;
      cacheHandle = null;
      audioCacheService = null;
    }
  };
  private int toolbarColor;
  private CacheServiceHandle cacheHandle;

  /**
   * The menu item id is the track index and the group id is the action, as set by
   * onCreateItemContextMenu. An id of -1 goes to the base class. The ringtone, notification and
   * alarm groups first check write-settings access, and only then check the storage permission in
   * setRingtoneWithPermission.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != MENU_TRACK_INFO) {
        switch (groupId) {
          case MENU_RINGTONE:
            if (showRingtoneMenu) {
              // Without write-settings access, the rationale dialog sends the user to the system
              // screen. onActivityResult later continues with the group and index saved by
              // showWriteSettingsRationale.
              if (canWriteSettings()) {
                setRingtoneWithPermission(MENU_RINGTONE, itemId);
              } else {
                showWriteSettingsRationale(MENU_RINGTONE, itemId);
              }
              return true;
            }
            break;
          case MENU_NOTIFICATION:
            if (showNotificationMenu) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(MENU_NOTIFICATION, itemId);
              } else {
                showWriteSettingsRationale(MENU_NOTIFICATION, itemId);
              }
              return true;
            }
            break;
          case MENU_ALARM:
            if (showAlarmMenu) {
              if (canWriteSettings()) {
                setRingtoneWithPermission(MENU_ALARM, itemId);
              } else {
                showWriteSettingsRationale(MENU_ALARM, itemId);
              }
              return true;
            }
            break;
          case MENU_SHARE:
            if (showShareMenu) {
              Intent intent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  // buildNowPlayingText gives "" when the item has neither a title nor a URI. In
                  // that case the app name is shared inside the listening_to text.
                  String msg = buildNowPlayingText(audioItem);
                  if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          // The PLAY intent gets the track index, player type 0, the playlist id, the manager's
          // action prefix, the title, and a nested PendingIntent for the manager's load request on
          // the saved playlist file. That PLAY intent is wrapped in a PendingIntent and passed to
          // the cache service, either directly or through a DOWNLOAD intent with autoplay set.
          case MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                // PendingIntents whose intents differ only in extras are told apart by request
                // code, because with flags 0 the system hands back a matching existing one
                // together with its old extras. Each one therefore takes its code from
                // IdGenerator.nextId().
                int reqCode = IdGenerator.nextId();
                Playlist current = playlist;
                String title = item1.title;
                Intent play = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                play.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", itemId);
                play.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                if (current != null)
                  play.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", current.id);
                play.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio366759_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                  play.putExtra("com.mivorio.alkitab.extra.TITLE", title);
                Intent load = Audio366759_PlaylistManager.createLoadIntent(this, "Audio366759_playlist.json");
                play.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                // If the system returns no PendingIntent, nothing is downloaded and an error toast
                // is shown instead.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, play, 0);
                if (autoPlayIntent != null) {
                  if (audioCacheService != null)
                    audioCacheService.startDownload(item1.uri, false, true, autoPlayIntent);
                  else {
                    Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item1.uri);
                    intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
            return true;
          case MENU_ADD_TO_DOWNLOADS:
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(item1.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item1.uri);
                  intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
            return true;
          case MENU_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null) {
                audioCacheService.cancelDownload(item1.uri);
              }
            }
            return true;
          // Both groups play the row; onItemClick runs the same path.
          case MENU_PLAY:
          case MENU_PLAY_ROW:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          // Pause and Stop act only when this row is the current track of the playlist the service
          // is playing. For any other row they do nothing and still return true.
          case MENU_PAUSE:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(intent);
            }
            return true;
          case MENU_STOP:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(intent);
            }
            return true;
          // If the row is the service's current track, playback seeks to 0 and its cached progress
          // is reset. For any other row only the cached progress is reset, and that needs the
          // cache service. The list is redrawn only when a reset happened.
          case MENU_RESTART:
            if (audioService != null && playlist != null) {
              boolean reset = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                }
                reset = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                reset = true;
              }
              if (reset) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            return true;
          case MENU_REMOVE_FROM_DOWNLOADS:
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCache(item1.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item1.uri);
                  startService(intent);
                }
              }
            }
            return true;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
        }
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Steps in order: inflate the control bar, wire the buttons, set up the list, restore saved
   * state, read the autoplay extra, then get the playlist either from the manager or by building
   * it directly. A manager that is already loading gets no second request.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio366759_activity_title);

    // The layout is chosen at run time. setInflatedId(View.NO_ID) keeps whatever id the inflated
    // layout root has, instead of giving it the stub's inflated id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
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
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // The layout manager is kept in a field, because savePlaybackState and refreshTrackList use it
    // to save and restore the first visible row.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app name id as not yet looked up.
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    boolean showingInfo = false;

    // All these keys are written by onSaveInstanceState. A restored pendingTrackItem means a
    // lookup was still running, and it counts as showing info for the load age below.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingInfo;

      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // The Parcelable comes back under BUNDLE_KEY_GETTING_TRACK_INFO. onPrepareDialog runs the
      // lookup again for it when the managed wait dialog is restored.
      this.pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
      if (pendingTrackItem != null)
        showingInfo = true;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // setTrackTitle both writes the title view and records the value in statusText again.
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The autoplay index is read on every creation, including recreation, and is used once the
    // service and the playlist are both present.
    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // While the manager is already loading, no new request is sent. The broadcast that loading
    // produces is then handled by PlaylistManagerReceiver.
    boolean loading = Audio366759_PlaylistManager.isLoading(this);

    autoPlayPending = false;

    if (!loading) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio366759_track_types, R.array.Audio366759_track_files);
      if (playlistExpandable) {
        // Don't expand it yet, but do load what's been saved if anything.
        refreshNeeded = true;
        // A maximum age of 0 ms is passed while a track info dialog is being restored, and
        // 86400000 ms, which is 24 hours, otherwise. The answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
      } else {
        // The non-expandable case: the playlist is built here from the file, title, description
        // and type arrays with the saved shuffle and repeat modes, and is shown at once without
        // the manager.
        Playlist.PlaylistExpander build;
        build = new Playlist.PlaylistExpander(this);
        build.path = "Audio366759/playlist_832659_670689_366759";
        build = build.fromResources(this,
            R.array.Audio366759_track_files,
            R.array.Audio366759_track_titles,
            R.array.Audio366759_track_descriptions,
            R.array.Audio366759_track_types);
        build.expandMode = Playlist.ExpandMode.AUTOMATIC;
        build.shuffleMode = getSavedShuffleMode();
        build.repeatMode = getSavedRepeatMode();
        build.ownerClassName = getClass().getName();
        playlist = build.build();
        refreshTrackList();
      }
    } else {
      // After recreation the flags came from the bundle. A fresh launch during loading works them
      // out again here. If the manager is still expanding, the refresh spinner is requested again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio366759_track_types, R.array.Audio366759_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio366759_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation at creation time is recorded here.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 tells applyThemeColors to take the text colour from the toolbar theme.
    // onToolbarSwatchReady later passes a real colour.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: a dialog is created here once per id and kept until removeDialog, while
   * onPrepareDialog runs on every showDialog. The wait dialog is always removed after use, so each
   * lookup gets a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_WAIT_FOR_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the running lookup, drops the pending item and removes the dialog. When
        // no task is set, the cancel only dismisses it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Stored so that onPrepareDialog can fill its fields and onSaveInstanceState can read its
        // scroll position.
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(Audio366759.this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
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
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Pins the share item to the toolbar with its share icon; without showShareAction the item is
    // removed.
    if (showShareAction) {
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

    // The refresh action exists only while refreshNeeded is set. A spinner requested before the
    // menu existed, recorded in startProgressWhenReady, starts now that the item is there.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling the lookup here keeps its callback from posting dialog work for a destroyed
   * activity.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // The scroll position and player state are saved first, and then the manager is asked to
      // expand the playlist again. The spinner runs until the broadcast for the expanded playlist
      // or the error broadcast arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      // Text from a prepared service is preferred. For example, now playing "Song" with shareable
      // URI U gives listening_to("Song") + " " + U, with the URI outside the wrapped text, which
      // differs from buildNowPlayingText.
      case R.id.share: {
        String msg = "";

        // The no_track text is skipped, so a stopped service shares its URI or the fallback text
        // instead.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            msg = getString(R.string.listening_to, title);

          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.hasShareableUri()) {
            if (msg.length() > 0)
              msg += " ";
            msg += item1.uri;
          }
        } else {
          // Without a prepared service, the playlist's current item is shared, and only when it
          // has a current index.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item1 = playlist.getCurrentItem();
            msg = buildNowPlayingText(item1);
          }
        }

        if (msg.length() == 0)
          msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

        startActivity(intent);

        result = true;
        break;
      }
      // Always shows the no_current_track toast and consumes the item.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = true;
        break;
      case R.id.repeat_mode_off:
        // The repeat items are consumed only when a playlist exists. The shuffle items are
        // consumed without a playlist too, since setShuffleMode still stores the preference.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
    }
    // Items not handled here go to the base class. Its answer becomes the return value.
    if (!result) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
      result = true;
    }
    return result;
  }

  /**
   * The scroll position and player state are saved on every pause, so refreshTrackList can put the
   * list back where it was.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  /**
   * For the wait dialog this starts the lookup that fits the pending item. For the info dialog it
   * shows only the sections whose text is not empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView tv;
    View section;
    View view;
    switch (id) {
      case DIALOG_WAIT_FOR_TRACK_INFO: {
        // Copied into a final local because the listeners below capture it, and pendingTrackItem
        // may be cleared before they run.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // Live streams go to MetadataFetchTask. All other items are read through TrackInfoTask
          // subclasses, either from an asset file descriptor or from the URI.
          if (item.type.isLiveStream()) {
            // The URI is fetched only if it is not the last one that failed. For example, after
            // stream A fails, lastBadHtml is A; the next info request for A shows the basic
            // details at once, while stream B is fetched.
            if (isHtmlChanged(item.uri)) {
              pendingTrackItem = item;
              MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                @Override
                public void onMetadataFetched(DownloadResult result) {
                  showTrackInfo(item, result);
                }

                @Override
                public void onMetadataFailed() {
                  // Recording the failed URI before showTrackInfo makes the next request for the
                  // same stream skip the network.
                  lastBadHtml = item.uri;
                  showTrackInfo(item, DownloadResult.empty());
                }
              });
              metadataTask = fetchTask;
              fetchTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            // For files, TrackInfoTask reports tag values. showTrackInfo is used only for the
            // failure case, with empty data.
            pendingTrackItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoReady(String title, String artist, String album, String year) {
                metadataTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                // An empty or missing tag title falls back to the playlist title. The shoutcast
                // text is set to "" so that its section stays hidden.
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
              public void onTrackInfoFailed() {
                showTrackInfo(item, DownloadResult.empty());
              }
            };
            // Assets are opened by file descriptor from the APK. A non-empty playlist folder is
            // put before the URI; for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              metadataTask = assetTask;
              try {
                String url = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
              } catch (IOException e) {
                // If the asset cannot be opened, the dialog still shows the playlist title and
                // description, with empty tag fields.
                e.printStackTrace();
                this.metadataTask = null;
                pendingTrackItem = null;
                // Posted instead of run inline, so the wait dialog is removed after
                // onPrepareDialog has returned.
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              StreamMetadataTask streamTask = new StreamMetadataTask(listener);
              metadataTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // No pending item, for example when the wait dialog is restored after its lookup
          // finished. The wait dialog is removed right away.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
      // Each section has a heading, a line and a text view that are shown or hidden together. The
      // title falls back to track_has_no_title when it is empty.
      case DIALOG_TRACK_INFO: {
        // Nothing is filled in when the flag is false or the view was never inflated, so a dialog
        // re-shown without data keeps its old contents.
        if (showingTrackInfo && trackInfoView != null) {
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          section = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (section != null)
              section.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (section != null)
              section.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          section = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (section != null)
              section.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (section != null)
              section.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          section = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (section != null)
              section.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (section != null)
              section.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          section = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (section != null)
              section.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (section != null)
              section.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          section = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (section != null)
              section.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // Only the description is long enough to need scrolling, so the saved offset is
              // applied only when that section is shown.
              view = trackInfoView.findViewById(R.id.scrollview);
              if (view != null) {
                final ScrollView scrollView = (ScrollView) view;
                // Posted so it runs after the new text has been laid out. ScrollView limits
                // scrollTo to its content size, which is not known yet at this point.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (section != null)
              section.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved modes. For example, a saved ONE_TRACK checks
   * repeat_mode_single, and a saved SHUFFLE checks shuffle_mode_on.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem subitem = submenu.findItem(
            getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subitem != null)
          subitem.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // OFF, and any other value, keeps the repeat_mode_off default.
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subitem = submenu.findItem(id);
        if (subitem != null)
          subitem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the menu groups that setRingtoneWithPermission passed. A granted result
   * sets the ringtone type for the stored track index. An empty result array means the request was
   * cancelled.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MENU_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, TYPE_RINGTONE);
        }
        break;
      }
      case MENU_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared after every result, also for codes handled by the base class,
    // so a later grant cannot act on an old track index.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the activity comes back from being stopped, an expandable playlist is refreshed: an
   * EXPANDED status triggers a new expansion, and a SAVED status loads the file with a one-day
   * maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio366759_PlaylistManager.getStatus(this);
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

  private boolean configChanging;
  private CacheSyncTask cacheSyncTask;

  /**
   * Marks a configuration change in progress. onPause sets it back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * The item whose information is being looked up. It is saved in the bundle so the lookup can run
   * again after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task. The dialog's cancel action and onDestroy cancel it, and the lookup's
   * completion paths clear it.
   */
  TrackInfoTask metadataTask;

  /**
   * The last live-stream URI whose metadata fetch failed. It is volatile, so a write from a task
   * callback is seen by later reads on any thread.
   */
  volatile String lastBadHtml;

  /**
   * Only the dialog's current scroll offset depends on the dialog being open. The other fields are
   * written every time, and null values included.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
      outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The offset is read from the live view so that reopening the dialog returns to where the user
    // was reading.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binding and receiver registration happen here and are undone in onStop, so broadcasts reach
   * this screen only while it is started.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read from preferences again on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent with player type 0 is used for binding. bindRequested is set first, so a
    // second onStart before the connection does not bind again.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.alkitab.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's return value at once, unlike serviceBound, so onStop
      // unbinds whenever the bind call succeeded.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // All receivers go through LocalBroadcastManager with a DEFAULT category filter, so they only
    // get in-process broadcasts carrying that category.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
      filter.addCategory(BROADCAST_CATEGORY);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
      filter.addCategory(BROADCAST_CATEGORY);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.ERROR");
      filter.addCategory(BROADCAST_CATEGORY);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Runs before the service connects, so the bar first shows the no-track state until
    // onServiceConnected refreshes it.
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart in the same groups: save, cancel sync, unbind, unregister. Dropping
   * trackTitleView and seekBar here makes the next refresh look up both views and write the title
   * again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only if the manager is not already saving, so two SAVE requests are
    // not queued.
    if (playlistExpandable) {
      if (!Audio366759_PlaylistManager.isSaving(this))
        savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unbinds also while the connection is still pending, using bindRequested, so the binding is
    // always released.
    if (serviceBound || bindRequested) {
      unbindService(playlistConnection);
      serviceBound = false;
      bindRequested = false;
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

    trackTitleView = null;
    seekBar = null;

    stopBlinking();
    stopRefreshProgress();
  }

  /**
   * A bgColor of -1 leaves the control bar background alone. textColor is passed on unchanged, so
   * -1 there makes applyThemeColors use the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does not call the base implementation.
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  protected LinearLayoutManager layoutManager;

  /**
   * Gives "audio_event": "Audio".toLowerCase() is "audio", followed by "_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio366759_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs after the write-settings screen. If access is now granted and a request is still pending,
   * the storage permission check runs next. If access is still missing, the pending request is
   * dropped. The base class always sees the result too.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CHANGE_SETTING: {
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
          }
        } else {
          // Failed to get authorization.
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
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
    if (v != null) {
      switch (v.getId()) {
        // The screen's list is handed to the service and its current index is played. Without a
        // playlist, track 0 is asked for.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          break;
        // Prev and Next go to the service only while it plays this playlist. Otherwise they only
        // move the local current index and redraw the rows.
        case R.id.prev:
          if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle: {
          // The shuffle button switches between SEQUENTIAL and SHUFFLE and shows a toast for the
          // new state.
          if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat: {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          switch (repeatMode) {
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
          break;
        }
      }
    }
  }

  /**
   * Plays the tapped row.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      // If not an existing playlist position, don't do anything.
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Every entry uses the track index as its item id and the action as its group, and
   * onContextItemSelected decodes both. No menu is built for an invalid index.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The info entry is added only when the row's item exists. Otherwise the header falls back
        // to the generic title.
        menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is shown only on devices with phone hardware. The notification and
      // alarm entries do not need it.
      if (showRingtoneMenu && hasCellularPhone()) {
        menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the app preferences with OFF as the default. A stored name that is not
   * an enum constant makes valueOf throw. The fallback to the playlist or the service applies only
   * when getAppPreferences returns null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
      repeatMode = playlist != null ? playlist.repeatMode :
          audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
      shuffleMode = playlist != null ? playlist.shuffleMode :
          audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    return shuffleMode;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist, so events
   * from another list never change this bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
        intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
        // The state name comes from the extra and goes through valueOf, so it must exactly match
        // an AudioService.PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // A full refresh resets the seek bar maximum and the times for the track that is now
          // playing.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // While paused, the pause button is swapped for play and the current time starts
          // blinking. stopBlinking ends it on any other state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;
          // The seek bar may have been cleared by onStop, so it is looked up again before being
          // reset.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A title other than no_track is cleared when playback stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          default:
            break;
        }
        // The rows are redrawn after every state change, so each row's playing or paused mark
        // follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are skipped until refreshPlaybackUi has found the seek bar.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. A non-empty text that arrives while the
        // service is stopped and a title is still shown becomes "".
        if (title != null && title.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if (!"com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
        // Service errors replace the track title with their message; TRACK_CHANGED broadcasts do
        // nothing here.
        String message = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Handles the manager's answers. A loaded or expanded playlist replaces the screen's list, takes
   * the saved modes, is matched with the service and is shown. NOT_LOADED leads to an expansion,
   * and an error stops the spinner when it came from expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This decision is taken before playlist is replaced below. It compares the service's
        // playlist with the list this screen showed until now, so reordering these lines would
        // compare the service against the freshly loaded list instead. A service with no playlist
        // also counts, so a newly started service receives the loaded list.
        boolean serviceFollowsPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // The saved modes are read before playlist changes, because their fallback reads the
        // playlist's own fields.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio366759_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Moves the service's current track into the new list before the adapter shows it, so
          // the playing row is marked.
          syncWithServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // A loaded list is written back to the saved file right away.
          savePlaylist();
          // serviceFollowsPlaylist was worked out against the old list, before the swap.
          if (serviceFollowsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // Restarts the blinking time when this list is the paused one, since a paused state
          // broadcast may have come before the list was present.
          if (audioService != null && isPlayingThisPlaylist())
            if (audioService.getState() == AudioService.PlaybackState.Paused)
              if (blinker != null)
                blinker.start();
        }
      } else if ("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to a full expansion, which also starts the spinner.
        expandPlaylist();
      } else if ("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same hand-off as for a loaded playlist, with two differences: there is no
        // savePlaylist call, because expandPlaylist already asked the manager to save after
        // expanding, and there is no UI refresh.
        boolean serviceFollowsPlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio366759_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (serviceFollowsPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager returned no list.
        stopRefreshProgress();
      } else if ("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.alkitab.Audio366759.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with valueOf. Only a failed expansion needs the spinner
        // stopped, while load and save errors leave the screen as it is.
        String s = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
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
      String action = intent.getAction();
      if (!"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Runs over the playlist on a worker thread. It clears or sets the downloaded flag of cache
   * records to match the files on disk, starts queued downloads, and syncs playing and paused
   * states with the service. It reports whether anything changed so that onPostExecute can redraw.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute. doInBackground reads its fields directly on the worker thread.
     */
    Audio366759 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Turns true for every record change that should be visible in the list.
      boolean changed = false;
      Playlist currentList = activity.playlist;
      AudioCacheService cache = activity.audioCacheService;
      if (currentList != null && cache != null) {
        boolean storageReadable = NetworkUtils.isStorageReadable();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        // With a service, playback states are synced too. Without one, only the disk state is
        // checked, in the else branch.
        if (activity.audioService != null) {
          boolean playingThis = currentList.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() is used as the current item when the service plays another list, so
          // no row here counts as current.
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = currentList.size();
          // The loop checks isCancelled on each step, so onStop's cancel ends it between items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = currentList.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            boolean current = item.isSameTrack(currentItem);
            if (cache.isTracked(uri)) {
              CacheItem cacheState = cache.getCacheItem(uri);
              // The downloaded flag survives only while storage is readable and a named file still
              // exists; otherwise it is cleared.
              if (cacheState.downloaded) {
                if (!storageReadable ||
                    cache == null ||
                    cacheState.fileName == null ||
                    cacheState.fileName.length() <= 0 ||
                    !(new File(cache.getCachedFilePath(cacheState.fileName))).exists()) {
                  cache.setDownloadedFlag(uri, false);
                  changed = true;
                }
              } else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                // The record says DOWNLOADED but the flag is not set. The flag is set if the named
                // file exists on readable storage, and otherwise the record goes back to NONE.
                // Either way it counts as a change.
                if (storageReadable &&
                    cache != null &&
                    cacheState.fileName != null &&
                    cacheState.fileName.length() > 0 &&
                    (new File(cache.getCachedFilePath(cacheState.fileName))).exists()) {
                  cache.setDownloadedFlag(uri, true);
                } else {
                  cache.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheState.state;
              // Queued downloads start only while downloads are allowed, and only for playable
              // items that are not live.
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  cache.download(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) {
                // A row marked PLAYING or STREAMING that is not the service's current track of
                // this list becomes STOPPED. For example, after the service moves from track 2 to
                // track 3, track 2's record is set to STOPPED here.
                if (!playingThis || !current) {
                  cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The current track of this list gets PLAYING, STREAMING or PAUSED from the live
            // service state. A stopped service leaves the record unchanged.
            if (playingThis && current) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, records that already match the disk are skipped with continue, so
          // only real corrections set changed.
          int count = currentList.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = currentList.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            if (cache.isTracked(uri)) {
              CacheItem cacheState = cache.getCacheItem(uri);
              if (cacheState.downloaded) {
                if (!storageReadable ||
                    cache == null ||
                    cacheState.fileName == null ||
                    cacheState.fileName.length() <= 0 ||
                    !(new File(cache.getCachedFilePath(cacheState.fileName))).exists()) {
                  cache.setDownloadedFlag(uri, false);
                } else {
                  continue;
                }
              } else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageReadable && cache != null &&
                    cacheState.fileName != null &&
                    cacheState.fileName.length() > 0 &&
                    (new File(cache.getCachedFilePath(cacheState.fileName))).exists()) {
                  cache.setDownloadedFlag(uri, true);
                } else {
                  cache.setStatus(uri, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              changed = true;
            }
          }
        }
      } else if (currentList != null) {
        AudioCacheService audioCacheServiceLocal = activity.audioCacheService;
      }
      // Boxed because this raw AsyncTask passes its result as an Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged cache causes no redraw.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapterLocal = activity.recyclerView.getAdapter();
          if (adapterLocal != null) {
            adapterLocal.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Works out the active colour, from the argument or from the toolbar theme's text colour, and
   * the inactive colour derived from it by the theme. Playback buttons, title and times take the
   * active colour. Shuffle and repeat start inactive until their indicator methods tint them. With
   * -1 and no theme, the previous active colour stays.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        activeColor = textColor;
      }
    } else {
      activeColor = textColor;
    }
    // The inactive colour falls back to the active one when the toolbar theme cannot be resolved.
    inactiveColor = activeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId),
          activeColor);
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null)
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(activeColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(activeColor);
    view = (ImageView) findViewById(R.id.prev);
    if (view != null)
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.next);
    if (view != null)
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null)
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(activeColor);
  }

  /**
   * Builds the share text. With a title it gives "Title (artist, album, year)", using only the
   * parts present, then the URL for shareable items. Example: title "Song", no artist, album
   * "Live", year "1999" gives "Song (Live, 1999)". Without a title the URL alone is used. A
   * non-empty result is wrapped in listening_to; otherwise it is empty.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String txt = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        boolean artistAvailable = audioItem.artist != null && audioItem.artist.length() > 0;
        boolean albumAvailable = audioItem.album != null && audioItem.album.length() > 0;
        boolean yearAvailable = audioItem.year != null && audioItem.year.length() > 0;
        if (artistAvailable || albumAvailable || yearAvailable) {
          title += " (";
          if (artistAvailable) {
            title += audioItem.artist;
            if (albumAvailable) {
              title += ", " + audioItem.album;
            }
            if (yearAvailable) {
              title += ", " + audioItem.year;
            }
          } else if (albumAvailable) {
            title += audioItem.album;
            if (yearAvailable) {
              title += ", " + audioItem.year;
            }
          } else if (yearAvailable) {
            title += audioItem.year;
          }
          title += ")";
        }
        txt = title;
        if (audioItem.hasShareableUri()) {
          if (txt.length() > 0)
            txt += " ";
          txt += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0)
          txt = audioItem.uri;
      }
    }
    if (txt.length() > 0)
      txt = getString(R.string.listening_to, txt);
    return txt;
  }

  /**
   * A named file shared by all instances of this activity, holding REPEAT_MODE and PLAYLIST_MODE.
   * The list position and player state go to getPreferences instead, which belongs to this
   * activity alone.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Used by the live-stream lookup. The task and the pending item are cleared at once, and the
   * dialog work is posted to the main thread. Only the very instance returned by
   * DownloadResult.empty() means no data, since it is compared by identity.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    metadataTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
          if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            // With data, the title gets the song on its own line after a blank line; for example,
            // "Radio" and "Tune" give "Radio", a blank line and then "Tune". The shoutcast section
            // lists the online status, listeners, peak, maximum and bitrate, one per line.
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
              trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            else
              trackInfoTitle = item.title;
            // Any non-zero online value is treated as online.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
                eol + getString(R.string.metadata_bitrate, result.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isHtmlChanged(item.uri);
        }
      });
    }
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track if it matches.
  private void syncWithServicePlaylist(Playlist p) {
    // Hands the given list to the service. If the service holds a different playlist, it returns
    // early and leaves the service untouched. If the service holds the same playlist with
    // different contents, the current index is set to the item the service is actually playing.
    if (audioService != null && p != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // An equal list needs no index work and goes straight to copying the player state.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(p))
            return;
          int currentServiceIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while it points at the item really playing.
          // Otherwise the item is found in the new list by identity, and then by URI. For example,
          // if the playing track moved from index 4 to index 6 in the new list, index 6 is
          // selected.
          if (currentServiceIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentServiceIndex = p.indexOf(currentItem);
              if (currentServiceIndex == -1) {
                currentServiceIndex = p.indexOfUri(currentItem.uri);
              }
            } else {
              currentServiceIndex = -1;
            }
          }
          // A track that is not found (-1) leaves the list's current index unchanged.
          if (p.isValidIndex(currentServiceIndex)) {
            p.setCurrentIndex(currentServiceIndex);
          }
        }
        // Copies the service state into the list, so savePlaybackState stores what is really
        // happening.
        p.playerState = audioService.getState();
      }
      audioService.setPlaylist(p);
      audioService.startPosition = 0;
    }
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.alkitab.Audio366759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366759_PlaylistManager.class);
    Playlist.PlaylistExpander build;
    build = new Playlist.PlaylistExpander(this);
    build.path = "Audio366759/playlist_832659_670689_366759";
    build.expandMode = Playlist.ExpandMode.AUTOMATIC;
    build.shuffleMode = getSavedShuffleMode();
    build.repeatMode = getSavedRepeatMode();
    build.ownerClassName = getClass().getName();
    // The manager reads the freshly built playlist shell through a static setter before it handles
    // the EXPAND intent. The resource array ids tell it where the tracks come from.
    Audio366759_PlaylistManager.setCurrentPlaylist(build.build());
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366759_track_files);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366759_track_titles);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366759_track_descriptions);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366759_track_types);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366759_playlist.json");
    // Asks the manager to save the expanded playlist itself, which is why the expanded-playlist
    // handler does not call savePlaylist.
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // If the menu is not built yet, the spinner request is recorded and started later.
    startRefreshProgress();
  }

  /**
   * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the ringtone
   * option.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * maxAge is passed to the manager in milliseconds. The result comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.alkitab.Audio366759.PlaylistManager.action.LOAD", null, this, Audio366759_PlaylistManager.class);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366759_playlist.json");
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Moves the playlist's current index first, then takes the item from the adapter at that index.
   * Nothing is sent to the service when the adapter, the item or the service is missing, even
   * though the index has already moved.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The adapter is cast to PlaylistAdapter, so this only works with the adapter that
    // refreshTrackList installs.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi rewrite the title with the new
      // track's text.
      trackTitleView = null;
      // If the service has not connected, the PLAY intent is also used to bind. onServiceConnected
      // will then refresh the bar.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Creates the adapter once and then only swaps its playlist. It scrolls back to the saved first
   * row and runs any waiting autoplay request. With no service yet, the request stays for
   * onServiceConnected.
   */
  private void refreshTrackList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366759));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Reads the row saved by savePlaybackState from the activity's own preferences, with 0 as the
    // default.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      // Same rule as onServiceConnected: play only if the service is stopped or paused on another
      // list. The track request is cleared either way.
      if (autoPlayTrack >= 0) {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
          playTrack(0);
        }
      } else {
        // Nothing is waiting, so there is no flag to clear.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row, or 0 if none is, together with the playlist's player state
   * and current index. refreshTrackList reads the row back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * The manager takes the playlist through a static setter before handling the SAVE intent, so it
   * saves the playlist this screen holds at the time of the call.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.alkitab.Audio366759.PlaylistManager.action.SAVE", null, this, Audio366759_PlaylistManager.class);
    intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366759_playlist.json");
    Audio366759_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Checks playlist identity with isSamePlaylist, not object identity, so a reloaded copy of the
   * service's list still counts.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Leaves the time visible, because blinking may have stopped in its hidden phase. If the view
   * was never looked up, the blinker is not stopped.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * These two setters look up their view on first use and ignore the call when the layout has no
   * such view.
   */
  private void setCurrentTimeText(String value) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(value);
  }

  private void setTotalTimeText(String value) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(value);
  }

  /**
   * Two cases. When the service is not playing this list, everything is reset to the no-track
   * state. Otherwise the seek bar is enabled, its maximum, position and times are set from the
   * service, the one-second updater is started while playing, and the drag listener is installed
   * again.
   */
  void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is looked up again on every call, so it works after onStop has cleared it.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        seekBar.setEnabled(true);
        // Duration and position are read only once the service is prepared. A value of -1 shows as
        // "0:00".
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service text replaces the title only when no view is cached, no title is recorded,
          // or the title is no_track, so an error message or stream text stays in place.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTimeText(TimeFormatter.format(dur));
          } else {
            setTotalTimeText("0:00");
          }
          // progressUpdater then keeps rescheduling itself every second while the service plays.
          if (audioService.isPlaying())
            // Schedule an update if necessary.
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. It seeks only if the service still plays this
        // list when the user drags, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The play and pause buttons follow the live state on every refresh.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * statusText is recorded even without a title view, so onSaveInstanceState still keeps it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Exactly one of the two buttons is visible. Pause appears only while playing and the service is
   * on this list.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * Records the request, then checks the external storage permission. If it is missing, a
   * rationale dialog is shown first when the system asks for one, and the permission is requested
   * with the menu group as request code. If it is granted, the ringtone type is set right away.
   */
  private void setRingtoneWithPermission(int type, int index) {
    permissionRequestCode = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the stored menu group, which onRequestPermissionsResult
                    // maps back to a ringtone type.
                    ActivityCompat.requestPermissions(Audio366759.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Make sure we reset the state.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    // Make sure we reset the state.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Make sure we reset the state.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });

      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);

      }
    } else {
      // Menu groups 1 to 3 map to the RingtoneManager types.
      switch (type) {
        case MENU_RINGTONE:
          setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_NOTIFICATION:
          setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_ALARM:
          setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared only on this direct path. The asynchronous paths clear the pending request in
      // their own callbacks.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Before the options menu exists there is no refresh item. startProgressWhenReady records the
   * request, and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Also clears the pending flag, so a menu built later does not start a spinner that is no longer
   * wanted.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Before API 23 there is no runtime write-settings check, so access is assumed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    } else {
      return Settings.System.canWrite(this);
    }
  }

  /**
   * A null URI counts as unchanged, so no fetch starts for it.
   */
  private boolean isHtmlChanged(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Stores the request, then explains why write-settings access is needed. OK opens the system
   * screen for this package, and onActivityResult continues from there. Negative or cancel drops
   * the pending request.
   */
  private void showWriteSettingsRationale(final int type, int itemId) {
    permissionRequestCode = type;
    pendingTrackIndex = itemId;
    showPermissionRationale(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code lets onActivityResult recognise this return among other
                // activity results.
                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.alkitab"));
                startActivityForResult(writeSettingsIntent, REQUEST_CHANGE_SETTING);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // Make sure we reset the state.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                // Make sure we reset the state.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Make sure we reset the state.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * OFF uses the repeat icon in the inactive colour, ONE_TRACK uses the repeat-one icon in the
   * active colour, and ALL_TRACKS uses the repeat icon in the active colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service, the playlist, the indicator and the preferences. The options
   * menu passes null text, so only the button shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
   * dialog goes to the cancel listener.
   */
  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener action,
                                       DialogInterface.OnCancelListener listener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, action)
        .setNegativeButton(android.R.string.cancel, action)
        .setOnCancelListener(listener)
        .create().show();
  }

  /**
   * SEQUENTIAL sets the shuffle icon in the inactive colour. SHUFFLE only changes the tint to the
   * active colour and keeps the current drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the screen's list and the service's list, saves it, and optionally shows a
   * toast. Switching on shuffle reorders the lists.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    Playlist p1 = playlist;
    if (p1 != null) {
      p1.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        p1.shuffle();
    }
    Playlist p2 = audioService != null ? audioService.getPlaylist() : null;
    if (p2 != null) {
      p2.shuffleMode = shuffleMode;
      // The service list is shuffled only when its order differs from the screen's list. When both
      // are the same object, which happens after onServiceConnected adopts the service's list, it
      // is shuffled only once.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (p1 == null || !p2.hasSameOrder(p1)))
        p2.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Needs mounted external storage and a valid, non-live track. The ringtone type also needs phone
   * hardware; the other types do not. SetRingtoneService gets the item, the playlist folder and
   * the type, and reports back by broadcast.
   */
  private void setRingtoneFromItem(int itemId, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if (playlist != null) {
        audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (hasCellularPhone() || type != TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts.
   */
  private String getRingtoneTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        // Any other type throws, so callers must pass one of the three ringtone types.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Updates the seek bar and time once a second. It reschedules itself only while the service is
   * playing. Because onStop clears seekBar, the chain also ends when the screen stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

}
