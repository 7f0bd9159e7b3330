/*
 * Android screen that lists a fixed set of audio tracks in a RecyclerView and plays them through a
 * bound AudioService, while a bound AudioCacheService tracks each row's download and play state.
 * onCreate either builds the playlist from resource arrays or asks Audio367163_PlaylistManager to
 * load or expand it, and the result returns as a local broadcast. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them. Most methods share the
 * playlist field, the audioService reference and the shuffle and repeat modes kept in shared
 * preferences. Context menus offer track info, sharing, downloads and setting ringtone,
 * notification or alarm sounds behind a permission flow.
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
 * PlaylistAdapter is built with this activity as its item-click and context-menu listener, and the
 * player buttons use it as their click listener, so row taps, long presses and button presses all
 * come back to onItemClick, onCreateItemContextMenu and onClick. The fields below hold the two
 * bound services, the playlist shown in the list, the pending permission request, and the
 * track-info state that is saved and restored when the activity is recreated.
 */
public class Audio367163 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Dialog ids for showDialog. DIALOG_PROGRESS stays up while track metadata is fetched in
	 * onPrepareDialog, and that fetch then replaces it with DIALOG_TRACK_INFO, which renders the
	 * trackInfo fields.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PROGRESS = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track-info
	 * dialog or an unfinished fetch survives recreation.
	 */
	private final static String KEY_STATUS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_STATUS_LAST_BAD_HTML = "LastBad7Html";
	private final static String KEY_OBJECT_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Context-menu group ids. onContextItemSelected picks the action from the group, and the item
	 * id of every entry is the track's position in the playlist, so one switch handles every row.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY = 14;
	private final static int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_SEEK_TO_BEGINNING = 18;
	private final static int MENU_GROUP_DELETE = 19;

	/**
	 * Options-menu item ids from the audio_list_options_menu resource, matched in
	 * onOptionsItemSelected and looked up in onCreateOptionsMenu and onPrepareOptionsMenu.
	 */
	private final static int MENU_ID_GOTO_CURRENT_TRACK = R.id.goto_current_track;
	private final static int MENU_ID_STOP = R.id.stop;
	private final static int MENU_ID_REPEAT_MODE = R.id.repeat_mode;
	private final static int MENU_ID_REPEAT_MODE_OFF = R.id.repeat_mode_off;
	private final static int MENU_ID_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
	private final static int MENU_ID_REPEAT_MODE_ALL = R.id.repeat_mode_all;
	private final static int MENU_ID_SHUFFLE_MODE = R.id.shuffle_mode;
	private final static int MENU_ID_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
	private final static int MENU_ID_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
	private final static int MENU_ID_REFRESH = R.id.refresh;
	private final static int MENU_ID_SHARE = R.id.share;

	/**
	 * The three WRITE codes go to requestPermissions and come back in onRequestPermissionsResult,
	 * where they choose which sound to set. REQUEST_CODE_MANAGE_WRITE_SETTINGS is the code for the
	 * system settings screen, whose result arrives in onActivityResult.
	 */
	private final static int REQUEST_CODE_WRITE_RINGTONE = 1;
	private final static int REQUEST_CODE_WRITE_NOTIFICATION = 2;
	private final static int REQUEST_CODE_WRITE_ALARM = 3;
	private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Sound types passed to SetRingtoneService and to getRingtoneTypeName; any other value makes
	 * getRingtoneTypeName throw IllegalArgumentException.
	 */
	private final static int RINGTONE_TYPE_RINGTONE = 1;
	private final static int RINGTONE_TYPE_NOTIFICATION = 2;
	private final static int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Delay between progressUpdater runs; the seek bar and current-time text advance once per
	 * second while a track plays.
	 */
	private final static long ONE_SECOND_IN_MILLISECONDS = 1000L;

	/**
	 * PLAYLIST_FILENAME goes with every load, expand and save request to the playlist manager.
	 * PLAYER_FILENAME is selected in the cache service, and CACHE_FILENAME is merged into it when
	 * the cache connection opens.
	 */
	private final static String PLAYLIST_FILENAME = "Audio367163_playlist.json";
	private final static String PLAYER_FILENAME = "audio_cache.dat";
	private final static String CACHE_FILENAME = "Audio367163_cache.dat";
	/**
	 * These shared preferences hold only the shuffle and repeat modes. The list scroll index,
	 * player state and current track go to getPreferences, the activity's own preference file.
	 */
	private final static String PREF_FILENAME = "com.mivorio.alkitab.AudioActivity";
	private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_STATUS = "StatusText";
	private final static String KEY_LIST_INDEX = "listIndex";
	private final static String KEY_PLAYER_STATE = "playerState";
	private final static String KEY_CURRENT_TRACK = "currentTrack";
	private final static String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private final static String KEY_INTENT_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Actions sent to AudioService. START is used when binding in onStart; PLAY goes into the
	 * pending intent that a finished download fires to start playback.
	 */
	private final static String ACTION_AUDIO_START = "com.mivorio.alkitab.audio.action.START";
	private final static String ACTION_AUDIO_PLAY = "com.mivorio.alkitab.audio.action.PLAY";
	private final static String EXTRA_TRACK_INDEX = "com.mivorio.alkitab.extra.TRACK_INDEX";
	private final static String EXTRA_PLAYER_TYPE = "com.mivorio.alkitab.extra.PLAYER_TYPE";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.alkitab.extra.PLAYLIST_ID";
	private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX";
	private final static String EXTRA_TITLE = "com.mivorio.alkitab.extra.TITLE";
	private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Intents for AudioCacheService, used when it is not bound; when bound, its methods are called
	 * directly instead.
	 */
	private final static String ACTION_CACHE_DOWNLOAD = "com.mivorio.alkitab.AudioCache.action.DOWNLOAD";
	private final static String ACTION_CACHE_DELETE = "com.mivorio.alkitab.AudioCache.action.DELETE";
	private final static String EXTRA_FROM_URI = "com.mivorio.alkitab.extra.FROM_URI";
	private final static String EXTRA_AUTOPLAY = "com.mivorio.alkitab.extra.AUTOPLAY";
	private final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.alkitab.extra.AUTOPLAY_INTENT";

	/**
	 * Broadcasts from the audio service, received through LocalBroadcastManager by
	 * AudioServiceReceiver between onStart and onStop.
	 */
	private final static String BROADCAST_STATE_CHANGED = "com.mivorio.alkitab.broadcast.STATE_CHANGED";
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String BROADCAST_POSITION_CHANGED = "com.mivorio.alkitab.broadcast.POSITION_CHANGED";
	private final static String BROADCAST_TRACK_CHANGED = "com.mivorio.alkitab.broadcast.TRACK_CHANGED";
	private final static String BROADCAST_ERROR = "com.mivorio.alkitab.broadcast.ERROR";
	private final static String EXTRA_STATE = "com.mivorio.alkitab.extra.STATE";
	private final static String EXTRA_SEEK_POSITION = "com.mivorio.alkitab.extra.SEEK_POSITION";
	private final static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.alkitab.extra.NOW_PLAYING_TEXT";
	private final static String EXTRA_ERROR_MESSAGE = "com.mivorio.alkitab.extra.ERROR_MESSAGE";

	private final static String BROADCAST_RINGTONE_SET = "com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET";
	private final static String BROADCAST_RINGTONE_ERROR = "com.mivorio.alkitab.SetRingtoneService.ERROR";

	/**
	 * Requests to and replies from Audio367163_PlaylistManager. The playlist itself is passed
	 * through the manager's static current-playlist slot, not in these intents.
	 */
	private final static String ACTION_PLAYLIST_LOAD = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.LOAD";
	private final static String ACTION_PLAYLIST_EXPAND = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.EXPAND";
	private final static String ACTION_PLAYLIST_SAVE = "com.mivorio.alkitab.Audio367163.PlaylistManager.action.SAVE";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_ERROR = "com.mivorio.alkitab.Audio367163.PlaylistManager.broadcast.ERROR";
	private final static String EXTRA_PLAYLIST_FILENAME = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_STATUS = "com.mivorio.alkitab.PlaylistManager.extra.STATUS";

	/**
	 * Starts as -1, meaning not yet looked up; onCreate fills it once. The app name is the share
	 * text used when no track text can be built.
	 */
	int appNameId = -1;
	private int toolbarColor;
	
	/**
	 * The sound request waiting on a permission answer: a WRITE request code and the track
	 * position, with -1 meaning none. Every path that ends the request, whether granted, refused
	 * or cancelled, puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Mirrors the text last shown as the track title, even when the view is not found. It is saved
	 * across recreation and compared with the no_track string to decide whether stop events may
	 * blank the title.
	 */
	private String statusText;
	/**
	 * The playlist shown in the list. When the service already holds the same playlist,
	 * onServiceConnected replaces this with the service's own instance, so the current index and
	 * shuffle order follow what is actually playing.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Toast toast = null;
	/**
	 * needRefreshAction keeps the refresh item in the options menu for expandable playlists.
	 * progressWhenReady records a spinner request made before that menu existed, and
	 * onCreateOptionsMenu starts the spinner when it sees the flag.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/**
	 * retainingInstance is set when a non-configuration instance is retained and cleared in
	 * onPause. pendingAutoPlay asks for the first track to play once both the playlist and the
	 * service exist, and is consumed in refreshList or onServiceConnected.
	 */
	private boolean retainingInstance;
	private boolean pendingAutoPlay;

	/**
	 * Tints for the player controls. They keep this value only until applyThemeColors runs at the
	 * end of onCreate and again when the toolbar swatch arrives.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;
	
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
	 * onStart stop a second registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound only once
	 * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	/**
	 * Switches for the optional context-menu entries and the toolbar share action; each is read
	 * when the menu is built and checked again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;	
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there. Task
	 * callbacks use it to close and open dialogs.
	 */
	private final Handler handler = new Handler();
	private CacheServiceHandle cacheHandle;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The dialog view plus the text it shows. Fetch callbacks fill the strings, onPrepareDialog
	 * renders them, and onSaveInstanceState stores them with the ScrollView position, so a rotated
	 * dialog reappears with the same content and scroll.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * gettingTrackItem is the track whose info is being fetched; while it is non-null, preparing
	 * DIALOG_PROGRESS starts a fetch for it. lastBadHtml is the URI of the last live stream whose
	 * fetch returned nothing. It is volatile because it is written from a posted runnable and read
	 * when the dialog is prepared.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	private int lastRotation = -1;
	/**
	 * Track position from the launch intent's AutoPlayTrack extra, or -1. It is used once when
	 * both playlist and service are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	private static boolean defaultFlag = true;
	/**
	 * One checker shared by all instances of this activity; isParentReachable asks it whether the
	 * parent activity can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Receives Audio367163_PlaylistManager results. LOADED and EXPANDED install the manager's
	 * current playlist here and in the service, NOT_LOADED falls back to expansion, and ERROR
	 * stops the refresh spinner when the failure was during expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced below. The value is true when a
				// service is bound and either holds no playlist or holds the same playlist as the
				// old field, so a service playing some other list is left alone. For example, with
				// the service playing list B while A is shown, needUpdate is false.
				boolean needUpdate = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Modes come from preferences and are stamped on the loaded playlist, so the
				// user's last choice wins over whatever the saved file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updated = Audio367163_PlaylistManager.getCurrentPlaylist();
				if(updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
		    		
		    		// Written back at once so the stored copy carries the current modes.
		    		savePlaylist();
		    		
					if(needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// A paused playback of this playlist resumes blinking, because the new
					// playlist instance and redrawn controls start in a neutral state.
					refreshPlayerUi();
					if(audioService != null &&
					   isPlayingCurrentPlaylist() &&
					   audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved copy came back, so the playlist is rebuilt from the resource
				// arrays; that reply arrives as EXPANDED.
				expandPlaylist();
		    } else if(BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Expanded playlist
				boolean needUpdate = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same install steps as for LOADED, except nothing is saved here, because the
				// expand request already asked the manager to save after expanding. The spinner is
				// stopped even when no playlist came back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updated = Audio367163_PlaylistManager.getCurrentPlaylist();
				if(updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
		    		
					if(needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshProgress();
			} else if(BROADCAST_PLAYLIST_ERROR.equals(action)) {
				// Only an expansion failure stops the spinner, because only expandPlaylist starts
				// it; load and save failures change nothing on screen. valueOf throws
				// IllegalArgumentException if the status name is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName); 
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Events from a service playing another playlist are dropped, so this screen's
			// controls never show that list's state.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if(BROADCAST_STATE_CHANGED.equals(action)) {
				String stateStr = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws if the state extra is null or not a PlaybackState name. Preparing
				// and Playing show the pause button and stop blinking; Paused shows play and
				// blinks the time; Stopped resets the seek bar.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it is null or shows the no_track
						// message, which stays in place.
						if(statusText != null &&
						   statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows show each track's play state, so every state change redraws the whole list.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
			} else if(BROADCAST_POSITION_CHANGED.equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text becomes no_track. While the service is stopped, a real
				// title is replaced with an empty string unless the title already reads no_track.
				// For example, "Song" arriving after a stop leaves the title blank.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null &&
						  audioService.getState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null &&
					   statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if(BROADCAST_TRACK_CHANGED.equals(action)) {
				
			} else if(BROADCAST_ERROR.equals(action)) {
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(error != null) {
					setTrackTitle(error);
				}
			}
		}		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(BROADCAST_RINGTONE_SET.equals(action)) {
				// Do nothing
			} else if(BROADCAST_RINGTONE_ERROR.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Connection to AudioService. It keeps the service reference, reconciles the service's
	 * playlist with this screen's, and performs any autoplay that was waiting for the service.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cls, IBinder binder) {
			// serviceRef.get() can yield null, which is why every use below checks audioService
			// again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
    		serviceBound = true;
			
    		refreshPlayerUi();
    		if(audioService != null &&
			   isPlayingCurrentPlaylist() &&
			   audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
    		
    		// A service with no playlist or an empty one is given this screen's playlist. If it
    		// already holds the same playlist, the service's instance is adopted here and in the
    		// adapter, so the list reflects the playing order and current track.
    		if(playlist != null &&
			   audioService != null) {
    			Playlist original = audioService.getPlaylist();
    			if(original == null || original.size() == 0) {
    				audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
    			} else {
    				if(playlist.isSamePlaylist(original)) {
    	    			playlist = original;
    	    			audioService.startPosition = 0;
    	    			audioService.setAutoResume(false);
    	    			
    	    			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
    					if(a != null) {
    						a.setPlaylist(original);
    					}
					}
    			}

    			// The launch-intent track starts only if the service is stopped, or paused on a
    			// different playlist; an ongoing session on this list is not interrupted. Either
    			// way the request is consumed.
    			if(autoPlayTrack >= 0) {
    				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    				if(audioService.isStopped() ||
    					(audioService.isPaused() && !samePlaylist)) {
    					playTrack(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    				pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
    			}
    		}

    		updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName cls) {
    		serviceBound = false;
    	}
	};

	/**
	 * Connection to AudioCacheService. It selects the player's cache file, merges in this screen's
	 * cache file, and then starts CacheSyncTask; the task starts only after cacheService is set,
	 * because it reads that field.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cls, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
    		cacheBound = true;

			cacheService.selectFile(PLAYER_FILENAME);
			cacheService.mergeCache(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio367163.this;
			cacheSyncTask.execute();
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName cls) {
			cacheBound = false;
			// cacheHandle is dropped with the connection.
			cacheHandle = null;
			cacheService = null;
    	}
	};
	
	/**
	 * Toggles the current-time view each time BlinkController runs this, producing the paused
	 * blink. It does nothing until the view has been found.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* Update progress bar every second*/
	private Runnable progressUpdater = new Runnable() {
        // Mirrors the player position onto the seek bar. A position of -1 writes -1 as the
        // progress and shows 0:00. It reposts itself only while the service reports playing, so
        // the chain ends by itself on pause or stop; refreshPlayerUi starts it.
        public void run() {
            if(audioService != null &&
               seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if(seekPosition != -1) { 
                	seekBar.setProgress(seekPosition);
                	setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                	seekBar.setProgress(seekPosition);
                   	setCurrentTimeText("0:00");
                }
                
                if(audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, ONE_SECOND_IN_MILLISECONDS);
                }
            }
        }
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities this one may return to, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio367163_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * -1 means take the text colour of the toolbar theme. If that theme id is 0, normalColor keeps
	 * its earlier value. Shuffle and repeat start tinted with inactiveColor, and the indicator
	 * methods change the tint by mode.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			// Use TextView color
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}
		
		// Without a toolbar theme, inactive controls get the same color as active ones; with a
		// theme, ThemeUtils derives the inactive color from normalColor.
		inactiveColor = normalColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(normalColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to normalColor when a mode is on.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		// A primaryColor of -1 leaves the controls' background unchanged. The body text color is
		// always passed on, and -1 makes applyThemeColors look up the toolbar theme instead.
		if(primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(bodyTextColor);
	}
	
	/**
	 * Builds the title with whichever of artist, album and year exist. For example, title "T",
	 * artist "A" and year "Y" give "T (A, Y)". Web links append " " and the uri. With no title
	 * only the uri is used, and with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if(item != null) {
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				nowPlaying = itemTitle;
				// The parentheses appear only if at least one detail exists, and commas go only
				// between present details. Album "B" alone gives "T (B)"; artist "A" with album
				// "B" gives "T (A, B)".
				if(haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if(haveArtist) {
						nowPlaying += artist;
						if(haveAlbum) {
							nowPlaying += ", " + album;
							if(haveYear) {
								nowPlaying += ", " + year;
							}
						} else {
							if(haveYear) {
								nowPlaying += ", " + year;
							}
						}
					} else {
						if(haveAlbum) {
							nowPlaying += album;
							if(haveYear) {
								nowPlaying += ", " + year;
							}
						} else {
							if(haveYear) {
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
				}
				
				// A shareable URI is appended even when there is a title, so shared text can carry
				// the link: "T" with uri U gives "T U".
				if(item.hasShareableUri()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					
					nowPlaying += item.uri;
				}
			} else if(item.uri != null &&
					  item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		
		// An empty result stays empty instead of being wrapped in listening_to, so callers can
		// swap in the app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is forced onto the toolbar with its own icon.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(MENU_ID_SHARE);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(MENU_ID_SHARE);
		}
		
		// The refresh item is kept in a field so startRefreshProgress can expand its action view
		// later. A spinner requested before the menu existed starts here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(MENU_ID_REFRESH);
			if(progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(MENU_ID_REFRESH);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(MENU_ID_SHUFFLE_MODE);
		if(shuffleMenu != null) {
			SubMenu sub = shuffleMenu.getSubMenu();
			if(sub != null) {
				// The checked submenu entries come from the stored preferences, not from the
				// playlist, so they match the indicators.
				int shuffleModeItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					MENU_ID_SHUFFLE_MODE_OFF :
					MENU_ID_SHUFFLE_MODE_ON;
				MenuItem shuffleOption = sub.findItem(shuffleModeItem);
				if(shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(MENU_ID_REPEAT_MODE);
		if(repeatMenu != null) {
			SubMenu sub = repeatMenu.getSubMenu();
			if(sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int repeatModeItem = MENU_ID_REPEAT_MODE_OFF;
				switch(repeatMode) {
					case ONE_TRACK:
						repeatModeItem = MENU_ID_REPEAT_MODE_SINGLE;
						break;
					case ALL_TRACKS:
						repeatModeItem = MENU_ID_REPEAT_MODE_ALL;
						break;
					default:
						break;
				}
				MenuItem repeatOption = sub.findItem(repeatModeItem);
				if(repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        	case MENU_ID_GOTO_CURRENT_TRACK:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        	// The scroll position and player state are saved before re-expanding, so the list can
        	// return to the same place when the new playlist arrives.
        	case MENU_ID_REFRESH:
        		savePlaybackState();
        		expandPlaylist();

        		getEventName();
        		getActivityTitleForAnalytics();
        		
        		handled = true;
        		break;
        	// With no playlist, repeat items stay unhandled and fall through to the superclass.
        	case MENU_ID_REPEAT_MODE_ALL:
        		if(playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	case MENU_ID_REPEAT_MODE_OFF:
        		if(playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	case MENU_ID_REPEAT_MODE_SINGLE:
        		if(playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        	// The share text is built in three tiers. A prepared service gives its now-playing
        	// text, which is skipped if empty or the no_track message, plus any shareable URI.
        	// Otherwise the playlist's current item is formatted by buildNowPlayingText. If both
        	// give nothing, the app name is used.
        	case MENU_ID_SHARE: {
        		String nowPlayingTitle = "";
        		if(audioService != null &&
        		   audioService.isPrepared()) {
        			// Prepared for playback
            		String trackTitle = audioService.getNowPlayingText();
            		if(trackTitle != null &&
            		   trackTitle.length() > 0 &&
            		   trackTitle.equals(getString(R.string.no_track)) == false) {
            			nowPlayingTitle = getString(R.string.listening_to, trackTitle);
            		}
            		
        			AudioItem currentItem = audioService.getCurrentItem();
    				if(currentItem != null &&
    				   currentItem.hasShareableUri()) {
    					if(nowPlayingTitle.length() > 0) {
    						nowPlayingTitle += " ";
    					}
    					nowPlayingTitle += currentItem.uri;
    				}
        		} else if(playlist != null &&
        		   		  playlist.getCurrentIndex() != -1) {
        			// Current track but not playing
        			nowPlayingTitle = buildNowPlayingText(playlist.getCurrentItem());
        		}
        		
    			if(nowPlayingTitle.length() == 0) {
        			nowPlayingTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        		}
        		
    			Intent txtIntent = new Intent(Intent.ACTION_SEND);
    			txtIntent.setType("text/plain");
    			txtIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
    			startActivity(txtIntent);
    			
    			handled = true;
        		break;
        	}
        	case MENU_ID_SHUFFLE_MODE_OFF:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		handled = true;
        		break;
        	case MENU_ID_SHUFFLE_MODE_ON:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		handled = true;
        		break;
        	// Stop goes through a service intent rather than a direct call, and only while a
        	// service is bound.
        	case MENU_ID_STOP:
        		if(audioService != null) {
    				Intent cmdIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(cmdIntent);
    			}
        		handled = true;
        		break;
        	default:
        		break;
        }
        // Unhandled items, including repeat items chosen with no playlist, go to the superclass.
        return handled? true : super.onOptionsItemSelected(item);
    }

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Each pause stores the scroll position and player state, so refreshList can scroll back
		// to the same row later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track-info fetch and drops references to the track and the service
		// before the activity goes away.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Asks the playlist manager to read the saved playlist, passing the maximum age in
	 * milliseconds that it receives. The reply is LOADED, or NOT_LOADED, which makes this activity
	 * expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
								   null, this, Audio367163_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
								   getApplicationContext(), Audio367163_PlaylistManager.class);

		// The expander describes the playlist: its asset path, the current shuffle and repeat
		// modes, and this class as owner. The built playlist goes into the manager's static slot
		// before the service starts, so the service finds it there.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio367163/playlist_832659_670689_367163";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio367163_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The service builds the tracks from these resource arrays and, with SAVE_AFTER_EXPANDING
		// set, saves the result to PLAYLIST_FILENAME.
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367163_track_files);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367163_track_titles);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367163_track_descriptions);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367163_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner runs until the EXPANDED or ERROR broadcast arrives, or until onStop.
		startRefreshProgress();
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if(text == null || text.length() == 0) {
			return;
		}
		
		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if(toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		
		// The adapter is created on the first call and only given the new playlist afterwards, so
		// the RecyclerView keeps a single adapter.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio367163));
		} else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if(a != null) {
				a.setPlaylist(playlist);
			}
		}
		
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if(pref != null) {
			// Scrolls to the row saved by savePlaybackState, or to the top when nothing was saved.
			int index = pref.getInt(KEY_LIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null &&
		   audioService != null) {
			// Plays the launch-intent track, or the first track when pendingAutoPlay is set, only
			// if the service is stopped or paused on another playlist. Both requests are consumed
			// whether or not playback started.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if(audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if(!pendingAutoPlay) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if(audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	}
	
	private void savePlaybackState() {
		if(layoutManager == null) {
			return;
		}

		// The first fully visible row is stored. NO_POSITION, for example an empty list or no
		// fully visible row, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putInt(KEY_LIST_INDEX, index);
				if(playlist != null) {
					edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity can
				// be killed after pausing.
				edit.commit();
			}
		}
	}

	/**
	 * Shuffling changes the order of this playlist and, if it differs, the service's playlist. A
	 * service playlist whose order already matches this one is not shuffled again. The mode is
	 * stored in preferences, and the toast is shown only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist original = audioService != null? audioService.getPlaylist() : null;
		if(original != null) {
			original.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE &&
			  (playlist == null || original.hasSameOrder(playlist) == false)) {
				original.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences pref = getPrefs();
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString(KEY_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service, the playlist, the indicator and preferences, so
	 * getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences pref = getPrefs();
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString(KEY_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Preferences are the source, with SEQUENTIAL when nothing is stored; valueOf throws if the
	 * stored name is not a ShuffleMode. The fallbacks apply only if the preferences object is
	 * null: the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences pref = getPrefs();
		if(pref != null) {
			result = Playlist.ShuffleMode.valueOf(pref.getString(KEY_PLAYLIST_MODE, 
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Same lookup as getShuffleMode, with OFF as both the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences pref = getPrefs();
		if(pref != null) {
			result = Playlist.RepeatMode.valueOf(pref.getString(KEY_REPEAT_MODE, 
				Playlist.RepeatMode.OFF.name()));
		}
		
		if(result == null) {
			if(playlist != null) {
				result = playlist.repeatMode;
			} else if(audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that differs from the current field and is not the same
		// playlist as the new one, the method returns without handing anything over. Otherwise the
		// service's current track is located in the new playlist: first by the service's current
		// index, then by item and finally by URI. For example, a playing track at index 3 whose
		// URI sits at index 5 in the new list gives index 5.
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.prepare();
				if(!current.isEqualTo(playlist)) {
					if(!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows in the new list show the same play state as
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}

		int id = v.getId();
		// Play hands this playlist to the service and starts the current track, or track 0 when
		// there is no playlist.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
		        
				Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
				cmdIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				cmdIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(cmdIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent cmdIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(cmdIntent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent cmdIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(cmdIntent);
			}
		} else if(id == R.id.prev) {
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local selection moves and the rows redraw; nothing starts playing.
			if(isPlayingCurrentPlaylist()) {
		        Intent cmdIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        startService(cmdIntent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
		        Intent cmdIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(cmdIntent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a toast naming the new
			// one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, for example RecyclerView.NO_POSITION, are ignored.
		if(position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null ||
		   playlist.isValidIndex(position) == false) {
			// Only support context menu for tracks in
			// the playlist.
			return;
		}

		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry uses the row position as its item id, so onContextItemSelected gets the
			// track back from getItemId.
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry appears only on devices with a phone; startSetRingtoneService checks
		// this again.
		if(ringtoneMenuEnabled && hasCellularPhone()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareContextEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Entries with id -1 carry no track position and go to the superclass.
		if(id == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		switch(item.getGroupId()) {
		case MENU_GROUP_TRACK_INFO:
			if(playlist != null) {
				audioItem = playlist.getItem(id);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					// Only the track is recorded here; preparing the progress dialog starts the
					// fetch for gettingTrackItem.
					gettingTrackItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			if(ringtoneMenuEnabled) {
				// When settings can be written, the storage permission step follows. Otherwise the
				// user is first sent to the system write-settings screen, and onActivityResult
				// resumes with the stored request.
				if(canWriteSettings()) {
					requestPermissionAndSave(REQUEST_CODE_WRITE_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, id);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if(notificationMenuEnabled) {
				if(canWriteSettings()) {
					requestPermissionAndSave(REQUEST_CODE_WRITE_NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION, id);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if(alarmMenuEnabled) {
				if(canWriteSettings()) {
					requestPermissionAndSave(REQUEST_CODE_WRITE_ALARM, id);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM, id);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if(shareContextEnabled) {
				Intent txtIntent = null;
				if(playlist != null) {
					audioItem = playlist.getItem(id);
					if(audioItem != null) {
						String nowPlayingTitle = buildNowPlayingText(audioItem);

						if(nowPlayingTitle.length() == 0) {
							nowPlayingTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}

						txtIntent = new Intent(Intent.ACTION_SEND);
						txtIntent.setType("text/plain");
						txtIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if(txtIntent != null) {
					startActivity(txtIntent);
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if(playlist != null) {
				audioItem = playlist.getItem(id);
				if(audioItem != null &&
				   audioItem.isDownloadable() &&
				   audioItem.type.isLiveStream() == false) {
					// The download is given a pending intent that starts AudioService on this
					// track in this playlist, along with a second pending intent that reloads the
					// playlist. The two pending intents get separate request codes from
					// IdGenerator, so neither replaces the other.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent autoPlayIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
					autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, id);
					autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if(currentPlaylist != null) {
						autoPlayIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					}
					autoPlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio367163_PlaylistManager.getPrefix());
					if(title != null && title.isEmpty() == false) {
						autoPlayIntent.putExtra(EXTRA_TITLE, title);
					}

					Intent loadPlaylistAfterDownloading = Audio367163_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					autoPlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistAfterDownloading, 0));

					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
					if(autoPlayPendingIntent != null) {
						// The AudioCacheService will call the pending intent
						// to autoplay a track once it's downloaded and ready to play.
						if(cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
						} else {
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if(playlist != null) {
				audioItem = playlist.getItem(id);
				if(audioItem != null &&
				   audioItem.isDownloadable() &&
				   audioItem.type.isLiveStream() == false) {
					if(cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent svcIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						svcIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(svcIntent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if(playlist != null &&
			   cacheService != null) {
				audioItem = playlist.getItem(id);
				if(audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_FROM_BEGINNING:
			playTrack(id);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_STOP:
		case MENU_GROUP_PAUSE:
			// Stop and pause act only on the track the service is currently on in this playlist;
			// for any other row they do nothing.
			if(audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
			   playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				if(item.getGroupId() == MENU_GROUP_STOP) {
			   		Intent cmdIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(cmdIntent);
				} else {
					Intent cmdIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(cmdIntent);
				}
			}
			break;
		case MENU_GROUP_SEEK_TO_BEGINNING:
			if(audioService != null &&
			   playlist != null) {
				// For the track currently loaded in the service, the player seeks to 0 and any
				// stored progress is cleared. For other tracks only the stored progress is
				// cleared, which needs the cache service. The list redraws only if something was
				// reset.
				boolean reset = false;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
				   playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if(cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(id), 0);
					}
					reset = true;
				} else if(cacheService != null) {
					cacheService.setProgress(playlist.getItemKey(id), 0);
					reset = true;
				}

				if(reset) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			if(playlist != null) {
				audioItem = playlist.getItem(id);
				if(audioItem != null) {
					if(cacheService != null) {
						// Deletion goes to the bound cache service, or to a started one when the
						// cache service is not bound.
						cacheService.deleteCache(audioItem.uri);
					} else {
						Intent svcIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(svcIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		final ProgressDialog progressDialog;
		
	    switch(id) {
	    case DIALOG_PROGRESS:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and forgets the track, so nothing
            // opens the info dialog afterwards.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
            });
            
            dialog = progressDialog;
        	break;
	    case DIALOG_TRACK_INFO:
	        LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Both OK and cancel clear showingTrackInfo, so a recreated activity does
                    	// not reopen a dialog the user closed.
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
        	break;
        default:
        	dialog = super.onCreateDialog(id);
	    }

        return dialog;
	}
	
	private boolean isNewHtml(String html) {
		// False for null and for the URI last recorded as giving no metadata. For example, after a
		// failed fetch for URI S, isNewHtml(S) is false and the next request for S skips the
		// fetch.
		return html != null &&
			   html.equals(lastBadHtml) == false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch(id) {
	    case DIALOG_TRACK_INFO:
	    	// Nothing is rendered unless a track-info result is pending display and the dialog
	    	// view exists.
	    	if(showingTrackInfo == false ||
	    	   trackInfoView == null) {
	    		return;
	    	}
	        
            TextView textView;
            
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
    			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
    					trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream statistics and description each show their heading,
            // divider and text only when non-empty, and are hidden otherwise.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
            	if(heading != null) {
            		heading.setVisibility(View.VISIBLE);
            	}
            	if(line != null) {
            		line.setVisibility(View.VISIBLE);
            	}
            	if(textView != null) {
            		textView.setText(trackInfoArtist);
            		textView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if(heading != null) {
            		heading.setVisibility(View.GONE);
            	}
            	if(line != null) {
            		line.setVisibility(View.GONE);
            	}
            	if(textView != null) {
            		textView.setVisibility(View.GONE);
            	}
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            	if(heading != null) {
            		heading.setVisibility(View.VISIBLE);
            	}
            	if(line != null) {
            		line.setVisibility(View.VISIBLE);
            	}
            	if(textView != null) {
            		textView.setText(trackInfoAlbum);
            		textView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if(heading != null) {
            		heading.setVisibility(View.GONE);
            	}
            	if(line != null) {
            		line.setVisibility(View.GONE);
            	}
            	if(textView != null) {
            		textView.setVisibility(View.GONE);
            	}
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
            	if(heading != null) {
            		heading.setVisibility(View.VISIBLE);
            	}
            	if(line != null) {
            		line.setVisibility(View.VISIBLE);
            	}
            	if(textView != null) {
            		textView.setText(trackInfoYear);
            		textView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if(heading != null) {
            		heading.setVisibility(View.GONE);
            	}
            	if(line != null) {
            		line.setVisibility(View.GONE);
            	}
            	if(textView != null) {
            		textView.setVisibility(View.GONE);
            	}
            }
            
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            	if(heading != null) {
            		heading.setVisibility(View.VISIBLE);
            	}
            	if(line != null) {
            		line.setVisibility(View.VISIBLE);
            	}
            	if(textView != null) {
            		textView.setText(trackInfoShoutcast);
            		textView.setVisibility(View.VISIBLE);
            	}
            } else {
            	if(heading != null) {
            		heading.setVisibility(View.GONE);
            	}
            	if(line != null) {
            		line.setVisibility(View.GONE);
            	}
            	if(textView != null) {
            		textView.setVisibility(View.GONE);
            	}
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
            	if(heading != null) {
            		heading.setVisibility(View.VISIBLE);
            	}
            	if(line != null) {
            		line.setVisibility(View.VISIBLE);
            	}
            	if(textView != null) {
            		textView.setText(trackInfoDescription);
            		textView.setVisibility(View.VISIBLE);
            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            		if(scrollView != null) {
            			// The scroll is restored in a posted runnable, because the ScrollView
            			// cannot reach the saved offset until the new text has been laid out.
            			scrollView.post(new Runnable() { 
            				public void run() { 
            					scrollView.scrollTo(0, trackInfoScrollY); 
            				} 
            			});
            		}
            	}
            } else {
            	if(heading != null) {
            		heading.setVisibility(View.GONE);
            	}
            	if(line != null) {
            		line.setVisibility(View.GONE);
            	}
            	if(textView != null) {
            		textView.setVisibility(View.GONE);
            	}
            }
    	    break;
    	    
	    case DIALOG_PROGRESS:
	    	// With no track to fetch, for example after a cancel, the dialog is removed in a
	    	// posted runnable rather than while it is being prepared.
	    	if(gettingTrackItem == null) {
	    		if(handler != null) {
	    			handler.post(new Runnable() {
	    				public void run() {
	    					removeDialog(DIALOG_PROGRESS);
	    				}
	    			});
	    		}
	    		return;
	    	}
	    	
	    	final AudioItem item = gettingTrackItem;
	    	
	    	// For a live stream whose URI already failed once, an empty result is shown at once.
	    	// Otherwise MetadataFetchTask runs, and success and failure both end in showTrackInfo.
	    	if(item.type.isLiveStream()) {
	    		if(isNewHtml(item.uri) == false) {
	    			showTrackInfo(item, DownloadResult.empty());
	    			return;
	    		} 

	    		gettingTrackItem = item;
				MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
					public void onMetadataFetched(DownloadResult result) {
						showTrackInfo(item, result);
					}

					public void onMetadataFailed() {
						showTrackInfo(item, DownloadResult.empty());
					}
				});
				trackInfoTask = fetchTask;
				fetchTask.execute(new String[] {item.uri});
	   		} else {
	    		gettingTrackItem = item;
				// For ordinary tracks the listener fills the info fields directly: the fetched
				// title if non-empty, otherwise the item's title, plus artist, album and year, and
				// the item's description. Failure falls back to showTrackInfo with an empty
				// result.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					public void onTrackInfoReady(String title, String artist, String album, String year) {
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
						trackInfoTitle = title != null && title.length() > 0? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}

					public void onTrackInfoFailed() {
						showTrackInfo(item, DownloadResult.empty());
					}
				};
	    		
		    	// Asset tracks are read through a file descriptor. The path is prefixed with the
		    	// playlist folder when one is set, so folder "a" and uri "b.mp3" open "a/b.mp3".
		    	// If the file cannot be opened, the progress dialog is removed and the failure
		    	// path runs.
		    	if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						if(playlist != null && playlist.folder != null &&
							"".equals(playlist.folder) == false) {
							uri = playlist.folder + "/" + uri;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
						
						trackInfoTask = null;
						gettingTrackItem = null;
						
						if(handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
						listener.onTrackInfoFailed();
					}	    			
				} else {
	    			StreamMetadataTask streamTask = new StreamMetadataTask(listener);
	    			trackInfoTask = streamTask;
	    			streamTask.execute(new String[] {item.uri});
	    		}
	   		}
	    	break;
	    }
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// The result is compared with DownloadResult.empty() by identity, so only that shared
		// empty instance counts as no result. A real result puts the song title under the item
		// title after two line separators and builds the stream statistics lines.
		if(result != null &&
		   result != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			
			trackInfoTitle = result.getSongTitle().length() > 0?
					item.title + newLine + newLine + result.getSongTitle() :
					item.title;
			shoutcast = getString(result.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline) +
					newLine +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					newLine +	
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, because these results carry none of
		// them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The task and the track are cleared at once, so a new request can start. The dialog swap
		// runs on the handler's thread, so callbacks that arrive on another thread still touch the
		// dialogs from there.
		trackInfoTask = null;
		gettingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream records its URI in lastBadHtml, so the
                    // next request for it shows the dialog without fetching.
                    if(item.type.isLiveStream() &&
                       (result == null || result == DownloadResult.empty()) &&
                       isNewHtml(item.uri)) {
                    	lastBadHtml = item.uri;
                    }
				}
			});
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio367163_activity_title);

		// The player controls are inflated from a ViewStub. NO_ID lets the inflated layout keep
		// its own ids, and if inflation returns nothing the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already found, so the fields set here are reused
		// by updatePlayPauseButtons.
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean pendingTrackInfo = false;
		
		// Restores the track-info state. A saved fetch target also counts as pending, because the
		// recreated progress dialog restarts the fetch for it.
		if(savedInstanceState != null) {
			pendingTrackInfo = savedInstanceState.getBoolean(KEY_STATUS_SHOWING_TRACK_INFO);
			showingTrackInfo = pendingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_STATUS_LAST_BAD_HTML);
			gettingTrackItem = savedInstanceState.getParcelable(KEY_OBJECT_GETTING_TRACK_INFO);
			if(gettingTrackItem != null) {
				pendingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(KEY_STATUS);
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent launchIntent = getIntent();
		if(launchIntent != null) {
			// A launch intent may name a track to autoplay; it is played once the service and the
			// playlist are both available.
			autoPlayTrack = launchIntent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
			launchIntent.getBooleanExtra(KEY_INTENT_FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;
		
		// If the manager is not busy, expandable playlists are loaded from the saved file and
		// fixed playlists are built from resources at once. If it is busy, this activity waits for
		// its broadcast and only restores the refresh flags and spinner.
		if(Audio367163_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio367163_track_types,
				R.array.Audio367163_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				
				// The usual maximum age is 86400000 ms (24 hours); 0 is passed while a track-info
				// dialog is showing or pending.
				long maxAge = !showingTrackInfo && !pendingTrackInfo ?
								86400000L :
								0L;
				loadPlaylist(maxAge);
			} else {
				// Create playlist from resource file
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio367163/playlist_832659_670689_367163";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio367163_track_files, 
					R.array.Audio367163_track_titles, R.array.Audio367163_track_descriptions,
					R.array.Audio367163_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		resourceExpander.shuffleMode = getShuffleMode();
	    		resourceExpander.repeatMode = getRepeatMode();
	    		resourceExpander.ownerClassName = getClass().getName();
				
				playlist = resourceExpander.build();
	    		refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio367163_track_types,
					R.array.Audio367163_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if(Audio367163_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

        // Volume button will affect stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// The rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes the controls take the toolbar theme's text color until onToolbarSwatchReady
		// supplies the real one.
		applyThemeColors(-1);
    }
    
    private void startBlinking() {
    	if(blinker != null) {
    		blinker.start();
    	}
    }

    /**
     * Stopping also forces the time visible, so a blink that ends on its hidden phase does not
     * leave the text invisible. Nothing happens before the time view has been found.
     */
    private void stopBlinking() {
    	if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private void resetSeekBar() {
    	if(seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if(seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }
    
    private boolean isPlayingCurrentPlaylist() {
    	// True only when the bound service holds the same playlist as this screen. Most controls
    	// and broadcast handlers check this before acting on the service.
    	return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
    	// The field is read once into a local, so a disconnect that clears cacheService during a
    	// background sync cannot cause a null dereference between the check and the use.
    	AudioCacheService cache = cacheService;
    	return cache != null &&
    		   path != null &&
    		   path.length() > 0 &&
    		   new File(cache.getCachedFilePath(path)).exists();
    }
    
    private String getRingtoneTypeName(int ringtoneType) {
    	int id;
		switch(ringtoneType) {
		case RINGTONE_TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
    }
    
    private boolean canWriteSettings() {
    	// Settings.System.canWrite exists only from API 23; older versions are treated as always
    	// allowed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	// The same listener handles both buttons and tells them apart by the button code;
    	// cancelling the dialog goes to cancelListener instead.
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * The code and track are stored so onActivityResult can carry on after the system settings
     * screen closes. Any answer but the positive button clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    	permissionRequestCode = requestCode;
    	permissionTrackIndex = trackIndex;
    	
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		switch(which) {
        		case DialogInterface.BUTTON_POSITIVE:
                	// Opens the system screen for this app's write-settings permission, with
                	// REQUEST_CODE_MANAGE_WRITE_SETTINGS as the code that onActivityResult checks.
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        	  		intent.setData(Uri.parse("package:com.mivorio.alkitab"));
        	  		startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
        	  		break;
        		default:
        			permissionRequestCode = -1;
        			permissionTrackIndex = -1;
        			break;
        		}
        	}
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
    			permissionRequestCode = -1;
    			permissionTrackIndex = -1;
			}
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * The request code passed to the system names the sound, so onRequestPermissionsResult
     * can tell which sound to set. When the permission is already granted, the sound is set at
     * once and the stored request is cleared.
     */
    private void requestPermissionAndSave(int requestCode, int trackIndex) {
    	permissionRequestCode = requestCode;
    	permissionTrackIndex = trackIndex;
    	
  		// Without storage permission, a rationale dialog or the system prompt comes first, and the
  		// sound is set later in onRequestPermissionsResult using the stored track. With the
  		// permission already granted, the sound is set now.
  		if (ContextCompat.checkSelfPermission(this,
	    	Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

    	  // Should we show an explanation?
    	  if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	  	// Show an expanation to the user *asynchronously* -- don't block
    	  	// this thread waiting for the user's response! After the user
    	  	// sees the explanation, try again to request the permission.

    	  	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    	  		public void onClick(DialogInterface dialog, int which) {
    	  			switch(which) {
    	  			case DialogInterface.BUTTON_POSITIVE:
    	  				// The request code comes from the field, which still holds requestCode
    	  				// unless the dialog was dismissed.
    	  				ActivityCompat.requestPermissions(Audio367163.this,
    	  					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	  					permissionRequestCode);
    	  				break;
    	  			default:
	    	  			permissionRequestCode = -1;
	        			permissionTrackIndex = -1;
    	  				break;
    	  			}
    	  		}
    	  	};

    	  	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	    			permissionRequestCode = -1;
	    			permissionTrackIndex = -1;
				}
    	  	};
    	  	
    	  	showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
    	  } else {
    	  	// No explanation needed, we can request the permission.
    	  	ActivityCompat.requestPermissions(this,
    	  		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	  		requestCode);

    	  	// permissionRequestCode will be reset in
    	  	// onRequestPermissionsResult.
    	  }
    	} else {
    		switch(requestCode) {
    			case REQUEST_CODE_WRITE_RINGTONE:
	    			startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
	    			break;
    			case REQUEST_CODE_WRITE_NOTIFICATION:
	    			startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
	    			break;
    			case REQUEST_CODE_WRITE_ALARM:
	    			startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
	    			break;
    			default:
    				break;
    		}

    		permissionRequestCode = -1;
       		permissionTrackIndex = -1;
	  	}
    }

    private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so the ringtone option stays
		// available rather than being hidden.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
    	String permissions[], int[] grantResults) {

    	// The request code names the sound, and the track comes from permissionTrackIndex. If the
    	// request was cancelled, grantResults is empty and nothing is set. The stored request is
    	// cleared afterwards in every case.
    	switch (requestCode) {
    		case REQUEST_CODE_WRITE_RINGTONE: {
    				// If request is cancelled, the result arrays are empty.
				    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startSetRingtoneService(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
    				}
    			}
    			break;
    		case REQUEST_CODE_WRITE_NOTIFICATION: {
    				// If request is cancelled, the result arrays are empty.
    				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startSetRingtoneService(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
    				}
    			}
    			break;
    		case REQUEST_CODE_WRITE_ALARM: {
    				// If request is cancelled, the result arrays are empty.
    				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startSetRingtoneService(permissionTrackIndex, RINGTONE_TYPE_ALARM);
    				}
    			}
    			break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}

	    permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Storage must be mounted before a sound can be set; otherwise a toast names the sound
		// type and nothing else happens.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null) {
			AudioItem audioItem = null;
			if(playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			
			if(audioItem != null) {
				// Live streams are refused, because they have no file to copy. On phone-less
				// devices only the ringtone type is refused; notification and alarm sounds still
				// go ahead.
				if(audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					// Ringtones can only be set on devices with a phone
					boolean canWriteOnThisNetwork = hasCellularPhone() ||
						ringtoneType != RINGTONE_TYPE_RINGTONE;
					if(canWriteOnThisNetwork) {
						// SetRingtoneService gets the track, the playlist folder that asset paths
						// are resolved against, and the sound type.
						Intent writeIntent = new Intent(this, SetRingtoneService.class);
						writeIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
						writeIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						writeIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(writeIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio367163.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen closes, write access is checked again rather than read from
		// resultCode. If access is granted and a request is stored, the storage permission step
		// continues; if not, the request is dropped.
		if(requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 &&
				   permissionTrackIndex != -1) {
		        	requestPermissionAndSave(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The selection moves first, so the adapter and service see the new current index. The
			// item is taken from the adapter, and without an adapter item or a bound service
			// nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = a != null ? a.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			cmdIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(cmdIntent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			/*
			* If service isn't bound, then start should set the track title.
			* Otherwise refreshPlayerUi should do it.
			*/
			if (serviceBound == false) {
				// If the service is not bound, it is bound with the play intent, and
				// onServiceConnected refreshes the controls. If it is bound, the controls refresh
				// now.
				serviceBinding = true;
				bindService(cmdIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}	
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}	
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text can be saved and
		// reapplied.
		statusText = title;
		
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}	
	}
	
	void refreshPlayerUi() {
		// Update the progress bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
    		if(audioService != null &&
			   isPlayingCurrentPlaylist()) {
			   	seekBar.setEnabled(true);
			   	
			   	if(audioService.isPrepared()) {
				    // Provide a maximum to compute percentage of completion
				    seekBar.setMax(audioService.getDuration());
				    
				   	// The title is replaced with the service's text only if it is unknown, null or
				   	// the no_track message, so an error shown by a broadcast is kept.
				   	if(trackTitleView == null ||
					   statusText == null ||
					   statusText.equals(getString(R.string.no_track))) {
					    setTrackTitle(audioService.getNowPlayingText());
					}

					String currentText = "0:00";
				    // Set our progress bar to the current position
				    int seekPosition = audioService.getCurrentPosition();
				    if(seekPosition != -1) {
					    seekBar.setProgress(seekPosition);
				        currentText = TimeFormatter.format(seekPosition);
				    } else {
						seekBar.setProgress(0);
				    }
			        setCurrentTimeText(currentText);

					String totalText = "0:00";
				    int seekMax = audioService.getDuration();
				    if(seekMax != -1) {
				        totalText = TimeFormatter.format(seekMax);
				    }
			        setTotalTimeText(totalText);
				    
				    // The once-per-second updater starts only while playing, and it stops itself
				    // once playback ends.
				    if(audioService.isPlaying()) {
				        // Start updating
				    	seekBar.postDelayed(progressUpdater, ONE_SECOND_IN_MILLISECONDS);
				    }
			   	} else {
				    seekBar.setProgress(0);
			   	}
			    
			    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			        public void onProgressChanged(SeekBar seekBar, int userSeekPosition, boolean fromUser) {
			            if(fromUser &&
			               audioService != null) {
				   			// A user drag seeks the player only when this playlist is playing, but
				   			// the time text follows the drag in every case.
				   			if(isPlayingCurrentPlaylist()) {
				            	audioService.seekTo(userSeekPosition);
			            	}
			            	setCurrentTimeText(TimeFormatter.format(userSeekPosition));
			            }
			        }
			        public void onStartTrackingTouch(SeekBar seekBar) { }
			        public void onStopTrackingTouch(SeekBar seekBar) { }
			    };			    
			    seekBar.setOnSeekBarChangeListener(seekListener);    
			   
			    updatePlayPauseButtons(audioService.isPlaying());
	        } else {
			    seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    updatePlayPauseButtons(false);
			    String howLong = "0:00";
		        setCurrentTimeText(howLong);
		        setTotalTimeText(howLong);
			    setTrackTitle(getString(R.string.no_track));

			    stopBlinking();
			    
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
	        }
		}	
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when playing and the service
		// holds this playlist.
		boolean playPauseVisible = isPlaying && isPlayingCurrentPlaylist();
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(playPauseVisible? View.GONE : View.VISIBLE);
        }
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playPauseVisible? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * SEQUENTIAL is tinted with inactiveColor and SHUFFLE with normalColor. SHUFFLE keeps whatever
	 * drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if(shuffleButton != null) {
    		switch(mode) {
    		case SEQUENTIAL:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case SHUFFLE:
    			shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    			break;
   			default:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
		// differ only in tint: inactiveColor for OFF, normalColor for ALL_TRACKS.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    	if(repeatButton != null) {
    		switch(mode) {
    		case OFF:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
   				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
   				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    			break;
   			case ALL_TRACKS:
   				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
   				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
   				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
   				break;
    		default:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
				this, Audio367163_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		// Playlists may be large, so they are handed over directly instead of as parcels.
		Audio367163_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the refresh item already exists, its action view is expanded now. Otherwise the request
	 * is stored in progressWhenReady and onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshProgress() {
		boolean setWhenReady = true;
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			setWhenReady = false;
		}
		progressWhenReady = setWhenReady;
	}
	
	/**
	 * Collapses the spinner if the menu item exists and always clears the pending request.
	 */
	private void stopRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// A fetch still in progress is saved, so the recreated activity restarts it.
		if(gettingTrackItem != null) {
			state.putParcelable(KEY_OBJECT_GETTING_TRACK_INFO, gettingTrackItem);
		}

		state.putString(KEY_STATUS_LAST_BAD_HTML, lastBadHtml);

		state.putBoolean(KEY_STATUS_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is saved, and onCreate reads 0.
		if(showingTrackInfo &&
		   trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if(scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    		}
		}
		state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(KEY_STATUS, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

		// The player type preference is re-read on every start.
		streamType = PodcastPreferences.getPlayerType(this);
    	
    	Intent intent;
    	
        // Binds with the START action unless a bind is already done or in progress.
        if(!serviceBound &&
		   serviceBinding == false) {
			serviceBinding = true;
			intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// cacheBound takes the return value of bindService, so a failed bind leaves it false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

	    // Each receiver is registered with LocalBroadcastManager only if it is not already
	    // registered, and all three are unregistered in onStop.
	    if(audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BROADCAST_STATE_CHANGED);
	        intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
	        intentFilter.addAction(BROADCAST_POSITION_CHANGED);
	        intentFilter.addAction(BROADCAST_TRACK_CHANGED);
	        intentFilter.addAction(BROADCAST_ERROR);
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(BROADCAST_RINGTONE_SET);
		    intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(BROADCAST_PLAYLIST_LOADED);
		    intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
		    intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		    intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// The controls refresh at start; a service that is not yet connected leaves them disabled
		// until onServiceConnected refreshes them again.
		refreshPlayerUi();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Only expandable playlists are refreshed on restart. A manager status of EXPANDED
    	// re-expands, and SAVED reloads with the 86400000 ms (24 hour) age limit.
    	if(playlistExpandable) {
    		AdManager.onActivityRestart();
    		
        	PlaylistStatus status = Audio367163_PlaylistManager.getStatus(this);
        	if(status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
        	} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
        	}
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();

    	if(playlistExpandable) {
    		// The playlist is saved on stop unless the manager is already saving or expanding.
    		if(Audio367163_PlaylistManager.isSavingOrExpanding(this) == false) {
    			savePlaylist();
    		}
    	}
    	
    	// The cache sync is cancelled before the cache service is unbound, so its loop stops
    	// early.
    	if(cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	if(cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    	}
    	
        // Unbinds when bound or still binding. Both flags reset, so onStart binds again.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
		
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped, so they are looked up afresh after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		
		stopBlinking();
		stopRefreshProgress();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
    	return true;
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist's tracks in line with the
	// files on disk and the player's current state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the playlist, player and
		 * cache service through it.
		 */
		Audio367163 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The three references are read once at the start, so the pass works on one consistent
			// set even if the fields change during it.
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			AudioCacheService cache = activity.cacheService;
			boolean changed = false;
			if(currentPlaylist != null && cache != null) {
				boolean storageAvailable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if(player != null) {
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// If the service plays another playlist, an empty item stands in for the
					// current track, so no row matches it.
					AudioItem currentItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// Each iteration checks isCancelled, so cancelling in onStop ends the pass
					// between items.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if(cache.isTracked(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								// A downloaded flag whose file is gone, or whose storage is
								// unreadable, is cleared. A DOWNLOADED state without the flag gets
								// the flag back if the file exists, or falls back to NONE.
								if(cacheItem.downloaded) {
									if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										cache.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cache.setDownloadedFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// When downloads are allowed, queued items start downloading, except
								// live streams and items that can't be cached.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cache.download(audioItem.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										  (!playingThisPlaylist || !isCurrent)) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set from the player even if the cache
							// service does not track it: STREAMING or PLAYING while playing,
							// PAUSED while paused.
							if(playingThisPlaylist && isCurrent) {
								if(player.isPlaying()) {
									cache.setStatus(uri, player.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if(player.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are reconciled with the files on
					// disk; play states are left unchanged.
					int count = currentPlaylist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(cache.isTracked(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								if(cacheItem.downloaded) {
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cache.setDownloadedFlag(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cache.setDownloadedFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(currentPlaylist != null) {
				AudioCacheService service = cache;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list redraws only when the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
