/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a per-track context menu. onStart binds the playback and cache
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so service calls here check for a missing service first. The playlist is
 * either built at once from resource arrays or loaded and expanded by a separate playlist manager
 * service, whose broadcasts replace the playlist field and pass it to the playback service.
 * Shuffle and repeat modes persist in shared preferences, and ringtone actions pass through
 * write-settings and storage permission prompts.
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
 * The activity is the click listener for its transport buttons and both the item click and context
 * menu listener for the playlist adapter, which refreshPlaylistAdapter creates by passing this
 * activity three times.
 */
public class Audio367158 extends MivorioActivity
	implements View.OnClickListener,
		            PlaylistAdapter.ItemClickListener,
	                PlaylistAdapter.ContextMenuListener
{
	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	private static final String ACT_TYPE_FOR_ANALYTICS = "Audio";

	// Context menu groups. The ringtone, notification and alarm groups double as permission request codes.
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	/**
	 * Groups 11 to 19 select the download, playback and cache actions in onContextItemSelected; as
	 * with the other groups, each menu item's id carries the track index.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Ids for the activity-managed dialogs: showing DIALOG_GET_TRACK_INFO makes onPrepareDialog
	 * start a metadata task, and showTrackInfo then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the group numbers 1 to 3 used as permission request codes.
	 */
	private static final int REQC_WRITE_SETTINGS = 50;

	// Resource id of the app name used in share texts; looked up on creation while it is -1.
	private int appNameRes = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean logEnabled = true;

	/**
	 * Last swatch color passed to onToolbarSwatchReady, which also paints it on the music controls
	 * bar.
	 */
	private int toolbarColor;

	// ******** MEMBER VARIABLES ********

	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog. onCreateDialog inflates it once, onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Data for the track info dialog. showTrackInfo writes it on the main thread, and it is saved
	 * and restored with the instance so onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while a fetch is pending, and when it is
	 * still present after a restore, onCreate counts a fetch as in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL checked by isNewHtml. For a live stream with this URL no metadata task starts and
	 * empty info is shown. It is volatile so writes from other threads are seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need expanding by the playlist manager. The playlist is
	 * then loaded, saved and refreshed through that service instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by the service connection and by refreshPlaylistAdapter, which play track 0 when it
	 * is set and then clear it; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the instance is retained for a configuration change; cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	/**
	 * Text last passed to setTrackTitle. Several branches compare it with the no_track string to
	 * decide whether to replace the title.
	 */
	private String statusText;

	/**
	 * Refresh action found in the options menu. It stays null until the menu is created, and also
	 * when no refresh action is needed.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when a refresh animation is asked for before refreshItem exists; onCreateOptionsMenu
	 * starts the animation then. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; the OK button and cancel clear it, and it
	 * is saved with the instance.
	 */
	boolean showingTrackInfo;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Uses check it for null,
	 * either directly or through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service. It is null before the connection and after a disconnect; the download
	 * and delete actions then start the service with an intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * Playlist shown in the list. It is replaced when onCreate builds it from resources, when the
	 * manager broadcasts arrive, or by the service's copy when the service holds the same
	 * playlist.
	 */
	private Playlist playlist;

	private CacheServiceHandle cacheHandle;

	/**
	 * Looked up again by refreshPlaybackUi and dropped in onStop. Its max and progress use the
	 * same units as the service's duration and position.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it if null,
	 * and onStop unregisters and nulls it, so it is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Group (ringtone, notification or alarm) and track waiting on a permission; -1 means nothing
	 * is pending. Both survive the trip to the settings screen or permission dialog and are
	 * cleared when it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Reused, so a new showToast message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	protected LinearLayoutManager layoutManager;

	/**
	 * Tints for active and inactive controls. applyTheme sets them from the toolbar theme or a
	 * swatch text color, and the indicator updaters choose between them by mode.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Holds bindService's return value, so it is true from a successful bind request onward, not
	 * only after the connection.
	 */
	private boolean cacheBound;

	/**
	 * Switches for the per-track context menu entries and for the toolbar share action. Both
	 * building the menu and handling its items check them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled by the blinker's runnable to alternate the current-time label between visible and
	 * invisible while paused.
	 */
	private boolean blinkState = false;
	/**
	 * stopBlinking stops this controller and makes the time visible again, so stopping mid-cycle
	 * does not leave the label hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			// The view is looked up lazily by setCurrentTime, so it can still be null here before
			// any time has been shown.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread. Metadata results and errors are moved there through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
	 * once both service and playlist exist, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Returns "audio_event": the fixed type name lowercased, with the suffix appended.
	 */
	private static String getEventName() {
		String eventName = "Audio";

		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the check passes. From
	 * API 23 on, the user must allow it on a system settings screen.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Receives the storage permission result. The request code is the context menu group, so each
	 * group maps to its RingtoneManager type and uses the track saved in pendingTrackIndex. An
	 * empty result array means the request was cancelled and nothing is set. Pending state is
	 * cleared whatever the outcome, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending request code.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns true when no telephony manager is available, or when the phone type is not
	 * PHONE_TYPE_NONE. Only a device that reports no radio gets false, which hides and refuses the
	 * ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the action and track, then asks the user to open the system write-settings screen. OK
	 * starts that screen under REQC_WRITE_SETTINGS and onActivityResult carries on; the negative
	 * button or back clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen needs this package URI to show the toggle for this
						// app rather than a list of apps.
						intent.setData(Uri.parse("package:com.mivorio.alkitab"));
						startActivityForResult(intent, REQC_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Negative positions, such as an unset adapter position of -1, are ignored. Otherwise the
	 * tapped track becomes current and plays.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();

	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row position, which
	 * onContextItemSelected reads back as the track index, and its group picks the action. Without
	 * an item the header uses a generic title and the info entry is left out; the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// If playlist is not ready, playlist can be null.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						contextMenu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationMenuEnabled) {
					contextMenu.add(GROUP_NOTIFICATION, position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					contextMenu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					contextMenu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio367158_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACT_TYPE_FOR_ANALYTICS;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If the permission is now granted and an
	 * action is still pending, the storage permission step follows; otherwise the pending action
	 * is dropped. Every code, this one included, is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQC_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play, pause and stop are sent to the service as start
	 * intents with its own action strings, so they do nothing until the service has connected.
	 * Previous and next go to the service only while it plays this playlist; otherwise they just
	 * move the playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands our playlist to the service and starts its current track from position 0;
				// with no playlist, index 0 is requested.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, with a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateItemContextMenu, and -1 goes to the
	 * superclass. Every known group returns true, even when its preconditions fail and nothing
	 * happens; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int group = item.getGroupId();

			switch (group) {
				case GROUP_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							item2.type.isLiveStream();
							// Saved for onPrepareDialog, which starts the metadata fetch for it
							// when the progress dialog shows.
							trackInfoItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Ringtone, notification and alarm share a two-step flow: first the
						// write-settings permission, then the storage permission inside
						// saveWithPermission, with the group number as request code.
						if (canWriteSettings()) {
							saveWithPermission(GROUP_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
						}
					}
					break;
				case GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(GROUP_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
						}
					}
					break;
				case GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(GROUP_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
						}
					}
					break;
				case GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// An empty text, meaning no title and no URI, falls back to a
								// generic listening message naming the app.
								String msg = buildNowPlayingText(audioItem);
								if (msg.length() == 0) {
									String appName = AppInfo.getAppName(this, appNameRes);
									msg = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					// Only downloadable, non-live items qualify. The play intent is wrapped in a
					// PendingIntent and handed to the download so the cache service can fire it
					// later. A PendingIntent for loading the saved playlist file travels inside it
					// as an extra.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							// Fresh request codes keep PendingIntent.getService from returning an
							// existing pending intent with other extras, because extras do not
							// count toward a PendingIntent's identity.
							int playRequestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
									Audio367158_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
							}
							Intent loadIntent = Audio367158_PlaylistManager.createLoadIntent(this, "Audio367158_playlist.json");
							playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if (playPendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service gets the download directly. Otherwise an
							// intent starts the service with the same URI, the autoplay flag and
							// the pending play intent.
							if (cacheService != null) {
								cacheService.startDownload(item2.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}

							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_PLAY:
				// Play and resume both go through playTrack, which sets the start position to 0,
				// so resuming here also starts from the beginning.
				case GROUP_RESUME_TRACK: {
					playTrack(trackIndex);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				}
				// Stop acts only when the service plays this playlist and the chosen row is its
				// current track; any other row is ignored but still reports the item as handled.
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean onList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (onList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean onList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (onList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case GROUP_RESTART:
					if (audioService != null && playlist != null) {
						// If this list is playing, we seek to 0; either way the cached position is reset.
						boolean onList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (onList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							// Cached progress is keyed by the playlist's item key and reset to 0
							// whether or not the track is the one playing.
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						} else {
							// Neither the playing track nor a cache service to reset, so the list
							// is not redrawn.
							break;
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;

				// Same checks as download-and-play but with autoplay false, so the file is only
				// cached.
				case GROUP_DOWNLOAD_TO_CACHE:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item2.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service and does nothing otherwise.
				case GROUP_CANCEL_DOWNLOAD:
					// Cancelling works only with a bound cache service. There is no intent fallback
					// as in the download cases.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;

				// Deletion uses the bound service when present, or else starts it with a DELETE
				// intent for the item's URI.
				case GROUP_REMOVE_FROM_CACHE:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item2.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", item2.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: the broadcast manager and views are set up first, saved state is then
		// restored, and only after that does it choose between building the playlist now and
		// asking the manager. The theme is applied last, once the control views exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio367158_activity_title);

		// Hook up controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared on the inflated layout's root instead of overriding it.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached, so they are looked up only when still null.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up app name resource, in case we need to use it in share texts.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameId(this);
		}

		boolean getTrackInfoInProgress = false;
		// Restores track info and refresh state. A restored showing flag or pending item counts as
		// a track info request in progress, which sets the saved playlist's maximum age to 0
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfoInProgress = showingTrackInfo || trackInfoItem != null;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Used once the service connects or the adapter is refreshed with a service present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the playlist manager is idle, this decides how to build the list. When it is busy,
		// its broadcast delivers the list later, and only the refresh state is set up here.
		if (!Audio367158_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio367158_track_types, R.array.Audio367158_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is accepted (86,400,000 ms = 24 × 60 × 60 ×
				// 1000); the age is 0 while track info is shown or being fetched.
				long maxAge = !showingTrackInfo && !getTrackInfoInProgress ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A list that needs no expanding is built at once from the resource arrays and
				// shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio367158/playlist_832659_670689_367158";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio367158_track_files, R.array.Audio367158_track_titles,
						R.array.Audio367158_track_descriptions, R.array.Audio367158_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}

		} else {
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio367158_track_types, R.array.Audio367158_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion still running from before recreation.
			if (Audio367158_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume control to adjust media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyTheme take the button color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog, and closing the dialog by OK or cancel clears showingTrackInfo so saved
	 * state no longer reports it as shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops a running fetch and removes the dialog, so
				// the next request builds it afresh; with no task running it only closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the menu and removes the share or refresh items that are switched off. Capturing
	 * refreshItem here is what lets a refresh animation asked for earlier start now through
	 * startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the item and service references; the service
	 * reference is not cleared in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text and shareable URI when it has a prepared track,
	 * then the playlist's current item, then a generic message naming the app. The no_track text
	 * is never shared as a title. For example, now-playing "Song" with a shareable URI gives the
	 * listening_to text for "Song" followed by a space and the URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
			{
				String shareMsg = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentName = audioService.getNowPlayingText();
					if (currentName != null && currentName.length() > 0 && !currentName.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, currentName);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareMsg.length() > 0) {
							shareMsg = shareMsg + " ";
						}
						shareMsg = shareMsg + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareMsg = buildNowPlayingText(audioItem);
				}

				String appName;
				if (shareMsg.length() == 0) {
					appName = AppInfo.getAppName(this, appNameRes);
					shareMsg = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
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
			// The repeat choices need a playlist; without one the item is passed to the
			// superclass.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// List position and player state are stored first, then the manager is asked to
			// rebuild the list; the spinner runs until the expanded or error broadcast arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Saves list position and player state whenever the activity leaves the foreground, and clears
	 * configChanging after any retain.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}

	/**
	 * For the info dialog, fills the view from the trackInfo fields each time it is shown, hiding
	 * the heading, divider and text of each empty field. For the progress dialog, picks and starts
	 * the background fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				final boolean wasShowingTrackInfo = showingTrackInfo;
				// Filling only while the flag is set means a dialog shown without data keeps its
				// inflated contents.
				if (wasShowingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows the track_has_no_title string.
					final String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					if (titleText != null) {
						titleText.setText(text);
					}

					// Every optional field follows one pattern: heading, divider and text are
					// shown together when the value is non-empty, and all three are hidden
					// otherwise.
					View heading3 = trackInfoView.findViewById(R.id.artist_heading);
					View div3 = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading3 != null) {
							heading3.setVisibility(View.VISIBLE);
						}
						if (div3 != null) {
							div3.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading3 != null) {
							heading3.setVisibility(View.GONE);
						}
						if (div3 != null) {
							div3.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View heading5 = trackInfoView.findViewById(R.id.album_heading);
					View div5 = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading5 != null) {
							heading5.setVisibility(View.VISIBLE);
						}
						if (div5 != null) {
							div5.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading5 != null) {
							heading5.setVisibility(View.GONE);
						}
						if (div5 != null) {
							div5.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View heading6 = trackInfoView.findViewById(R.id.year_heading);
					View div6 = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading6 != null) {
							heading6.setVisibility(View.VISIBLE);
						}
						if (div6 != null) {
							div6.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading6 != null) {
							heading6.setVisibility(View.GONE);
						}
						if (div6 != null) {
							div6.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View div4 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading4 != null) {
							heading4.setVisibility(View.VISIBLE);
						}
						if (div4 != null) {
							div4.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading4 != null) {
							heading4.setVisibility(View.GONE);
						}
						if (div4 != null) {
							div4.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View heading2 = trackInfoView.findViewById(R.id.description_heading);
					View div2 = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (heading2 != null) {
							heading2.setVisibility(View.VISIBLE);
						}
						if (div2 != null) {
							div2.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					} else {
						if (heading2 != null) {
							heading2.setVisibility(View.GONE);
						}
						if (div2 != null) {
							div2.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				// Chooses a fetch by item kind. Live streams query station metadata unless the URL
				// is the remembered bad one, assets read tags through an asset file descriptor,
				// and other items read tags from their URI.
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							Audio367158DownloadListener shoutcastCallback = new Audio367158DownloadListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(shoutcastCallback);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							// A known bad stream URL gets the empty result at once, so only title
							// and description appear.
							showTrackInfo(item, DownloadResult.empty());
						}
						break;
					}

					trackInfoItem = item;
					TrackTagsCallback tagsCallback = new TrackTagsCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
						infoTask = assetTask;
						try {
							String path;
							String assetName = item.uri;
							// The asset path is the playlist folder joined to the item's name with
							// "/", or the name alone when the folder is null or empty.
							if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
								path = assetName;
							} else {
								path = playlist.folder + "/" + assetName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio367158FallbackTask(this, item));
							}
						}
						break;
					}

					StreamMetadataTask streamTask = new StreamMetadataTask(tagsCallback);
					infoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				} else {
					// With no item to fetch, Audio367158ToastErrorTask is posted.
					if (handler != null) {
						handler.post(new Audio367158ToastErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(shuffleItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(repeatItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, returning from the background refreshes the list by the manager's
	 * status: an expanded list is expanded again, and a saved one is reloaded if under a day old.
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000 still fits in an int before widening to long.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio367158_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields and refresh flags that onCreate reads back. The dialog's scroll
	 * offset is written only while it is shown; otherwise the key is absent and onCreate restores
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds both services and registers the receivers each time the activity becomes visible,
	 * matching the teardown in onStop. The playback service is only bound here, so the UI refresh
	 * at the end shows the idle state until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Bind to the service; it is only started with an intent once something is played.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound, which leaves cacheBound
			// false so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
			// Filters match by action; the default category is added so intents that carry it
			// still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, then the cache sync is cancelled, both services unbound and the receivers
	 * unregistered. The title view and seek bar are dropped so they are looked up again, which
	 * also ends progressUpdater's reposting.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio367158_PlaylistManager.isSavingOrExpanding(this)) {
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

		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch, so only the text color goes to applyTheme; a text color of -1 makes
	 * applyTheme take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// The results of the ringtone service are not acted on.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, keeps the stored shuffle and repeat modes and is handed to the service. A failed load
	 * triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service follows the new playlist only if it holds our playlist or none.
				boolean serviceFollowsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist comes from the manager's static accessor, not from the broadcast's
				// extras.
				Playlist loadedPlaylist = Audio367158_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist so we preserve the playing flag.
					savePlaylist();

					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// Restarts the paused blink, since the newly set playlist may now match the
					// one the service holds.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so one is built from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service follows the new playlist only if it holds our playlist or none.
				boolean serviceFollowsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get a fresh copy of the playlist.
				Playlist loadedPlaylist = Audio367158_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even when no playlist came back.
				stopRefreshAnimation();

			} else if ("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing for now.

			} else if ("com.mivorio.alkitab.Audio367158.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException when the name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	/**
	 * Updates the control bar from playback broadcasts, but only while the service plays this
	 * activity's playlist; broadcasts about another list leave the UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);

				// STATE must name a PlaybackState constant; valueOf throws on null or on an
				// unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// While a track loads, progress resets to 0:00 and the pause button shows.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the current time.
						if (blinker != null) {
							blinker.start();
						}
						break;
					// The title is cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Row states depend on the player state, so the list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// One value drives both the seek bar and the time label, in the same units as
					// the max set from getDuration.
					int pos = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text becomes
				// an empty title, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Brings the cache state of each playlist item in line with the files on disk and with the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the background work reads the activity's
		 * fields through it.
		 */
		Audio367158 activity;

		/**
		 * Walks the playlist once and corrects each tracked item's cache entry. The downloaded
		 * flag is cleared when storage is unreadable or the file is gone; a DOWNLOADED state
		 * becomes the flag when the file exists and NONE when it does not. With a playback service
		 * it also starts queued downloads and records the current item's playing, streaming or
		 * paused state. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			boolean changed = false;

			if (currentPlaylist != null && cache != null) {

				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// current only matters together with playingThisPlaylist, so for another
					// playlist the comparison is made against AudioItem.empty().
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = currentPlaylist.size();
					// isCancelled is checked on each step, so a cancel from onStop ends the loop
					// early.
					for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
						AudioItem item = currentPlaylist.getItem(trackIndex);

						if (item != null) {
							String cacheKey = item.uri;
							boolean current = item.isSameTrack(playingItem);

							if (cache.isTracked(cacheKey)) {
								CacheItem cacheItem = cache.getCacheItem(cacheKey);

								if (cacheItem.downloaded) {
									// The cached flag is kept only while storage is readable and
									// the file still exists on disk.
									if (!(storageReadable && activity.hasCachedFile(cacheItem.fileName))) {
										cache.setDownloadedFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.hasCachedFile(cacheItem.fileName)) {
										cache.setDownloadedFlag(cacheKey, true);
									} else {
										cache.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Start queued downloads once downloading is allowed; stop stale playing states.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !current)) {
									// A playing or streaming state left on a row that is not the
									// service's current track becomes STOPPED.
									cache.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Reflect the player's state on the current item.
							if (playingThisPlaylist && current) {
								CacheItem.CacheState itemState;
								if (activity.audioService.isPlaying()) {
									itemState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									// Neither playing nor paused: the item's state is left as it
									// is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									itemState = CacheItem.CacheState.PAUSED;
								}
								cache.setStatus(cacheKey, itemState);
								changed = true;
							}
						}
					}
				}

				else {
					// Without a playback service only the file checks run, and queued downloads
					// and player states are left untouched.
					int playlistSize = currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
						AudioItem item = currentPlaylist.getItem(trackIndex);

						if (item != null) {
							String cacheKey = item.uri;

							if (cache.isTracked(cacheKey)) {
								CacheItem cacheItem = cache.getCacheItem(cacheKey);

								if (cacheItem.downloaded) {
									if (!(storageReadable && activity.hasCachedFile(cacheItem.fileName))) {
										cache.setDownloadedFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.hasCachedFile(cacheItem.fileName)) {
										cache.setDownloadedFlag(cacheKey, true);
									} else {
										cache.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService cachingService = cache;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * When the playback service connects, the UI is refreshed first. The activity then either
	 * adopts the service's copy of the same playlist or gives its own to a service with no
	 * playlist, and finally plays any pending auto-play track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Taken from the binder's serviceRef; later steps check the result for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given ours; a different non-empty
				// playlist in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy when it holds the same playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Load our playlist into the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads: stopped, or paused on another
					// playlist. A service that is playing, or paused on this list, is not
					// interrupted.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not it played, so a later reconnect does not play it
					// again.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the cache file, merges this activity's cache file, then starts a
	 * CacheSyncTask to reconcile the list with the disk; onStop cancels that task. A disconnect
	 * clears the cache service, so the actions fall back to intents.
	 */
	ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio367158_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio367158.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache service, the bound flag and cacheHandle are cleared.
			cacheBound = false;
			cacheHandle = null;
			cacheService = null;
		}
	};

	/**
	 * Builds "title (artist, album, year)", omitting missing parts. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". A shareable URI is appended after a space.
	 * Without a title only the URI is used. A non-empty result is wrapped in the listening_to
	 * string; with neither title nor URI the result is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String trackArtistName = audioItem.artist;
				String trackAlbumName = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasTrackArtist = trackArtistName != null && trackArtistName.length() > 0;
				boolean hasTrackAlbum = trackAlbumName != null && trackAlbumName.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				// Each present part joins with ", " in the order artist, album, year. For example,
				// title "Song" with album "B" and year "2001" but no artist takes the album branch
				// and gives "Song (B, 2001)".
				if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
					String albumInfo = trackName + " (";
					if (hasTrackArtist) {
						albumInfo += trackArtistName;
						if (hasTrackAlbum) {
							albumInfo += ", " + trackAlbumName;
							if (hasTrackYear) {
								albumInfo += ", " + trackYear;
							}
						} else if (hasTrackYear ) {
							albumInfo += ", " + trackYear;
						}
					} else if (hasTrackAlbum) {
						albumInfo += trackAlbumName;
						if (hasTrackYear) {
							albumInfo += ", " + trackYear;
						}
					} else if (hasTrackYear) {
						albumInfo += trackYear;
					}
					albumInfo += ")";
					trackName = albumInfo;
				}

				// The URI follows after a space; the title here is never empty, so the space is
				// always added.
				if (audioItem.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}

				shareText = trackName;
			} else {
				// Without a title only a non-empty URI is used; otherwise the text stays empty and
				// the method returns "".
				String musicUrl = audioItem.uri;
				if (musicUrl != null && musicUrl.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}

		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored value wins and defaults to OFF; valueOf throws if the stored name is not a
	 * constant. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode val = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			val = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (val == null) {
			if (playlist != null) {
				val = playlist.repeatMode;
			} else if (audioService != null) {
				val = audioService.getRepeatMode();
			} else {
				val = Playlist.RepeatMode.OFF;
			}
		}

		return val;
	}

	/**
	 * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode val = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			val = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (val == null) {
			if (playlist != null) {
				val = playlist.shuffleMode;
			} else if (audioService != null) {
				val = audioService.getShuffleMode();
			} else {
				val = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return val;
	}

	/**
	 * True when the service holds the same playlist as this list. Control routing, broadcast
	 * handling and the play/pause buttons all hinge on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A cached file counts only while the cache service is bound, the name is non-empty and the
	 * path it reports exists on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		AudioCacheService cache = cacheService;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Carries the service's current track and player state over to a newly loaded playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not equal to ours but is the same list as the
				// loaded one, the playing track is found in the loaded list: by the service's
				// current index if that still matches the playing item, else by item, else by URI.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// A different list is in the service, so it keeps it and nothing is handed
						// over.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1, or one out of range, leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied even when the lists were equal.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist at all.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis;
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.alkitab.Audio367158.PlaylistManager.action.LOAD", null, this, Audio367158_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367158_playlist.json");
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, saves it with commit, and
	 * shows the message only when one is given; the menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode val, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(val);
		}
		if (playlist != null) {
			playlist.repeatMode = val;
		}
		updateRepeatIndicator(val);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", val.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reshuffles our playlist, and the service's copy only if its order now differs from
	 * ours, so a list they share or already in the same order is not shuffled a second time. The
	 * mode is saved with commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode val, String message) {
		if (playlist != null) {
			playlist.shuffleMode = val;
			if (val == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = val;
				if (val == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(val);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", val.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Expanding the refresh item's action view shows progress.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The refresh item doesn't exist yet; start once the options menu is created.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears the pending start, so a menu created later does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Makes trackIndex current. Then, if the adapter has an item there and the service is known,
	 * it hands the playlist to the service and starts playback with a play intent. If the
	 * connection is not yet up, the same intent is used to bind, and the connection callback
	 * refreshes the UI; otherwise the UI refreshes now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces the title view to be looked up again on the next update.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Matches the seek bar, times, title and buttons to the service. While the service plays this
	 * playlist, seeking is enabled and, during playback, progressUpdater is scheduled after 1000
	 * ms. Otherwise everything resets to 0:00, no_track is shown and the list is redrawn.
	 */
	void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if it is unset or still no_track, so a title set
					// by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String currentTimeString;
					// -1 from the service means no position, and 0:00 is shown for it.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);

					int duration = audioService.getDuration();
					String totalTimeString = duration != -1
							? TimeFormatter.format(duration)
							: "0:00";
					setTotalTime(totalTimeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; progress set by code
						// also fires this listener, with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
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
	 * Reposts itself every second while the service plays. It stops once playback stops, or once
	 * onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Creates the adapter on first use and swaps the playlist in later, restores the saved scroll
	 * position, then handles any pending auto-play once playlist and service both exist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio367158));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as on connection: play only on a stopped service, or a paused one
				// holding another list.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No auto-play requested: the method returns before autoPlayPending is cleared.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Sends a playlist expander intent to PlaylistManager
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.alkitab.Audio367158.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio367158_PlaylistManager.class);
		String metadataResName = "Audio367158/playlist_832659_670689_367158";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = metadataResName;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist built here is handed to the manager before the EXPAND intent is sent.
		Playlist pl = expander.build();

		Audio367158_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367158_track_files);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367158_track_titles);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367158_track_descriptions);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367158_track_types);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367158_playlist.json");
		// The manager saves to the same JSON file that loadPlaylist reads.
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The playlist reaches the manager through its static setter, set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.alkitab.Audio367158.PlaylistManager.action.SAVE", null, this, Audio367158_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367158_playlist.json");
		Audio367158_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Saves the list position and the playlist's player state and current track.
		private void savePlaylistState() {
			if (layoutManager != null) {
				// NO_POSITION, when no row is fully visible, is stored as 0;
				// refreshPlaylistAdapter scrolls back to this index.
				int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (listIndex == RecyclerView.NO_POSITION) {
					listIndex = 0;
				}

				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putInt("listIndex", listIndex);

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
	 * Records the text in statusText even when the view is missing, because other checks compare
	 * against it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * The view is looked up once and then reused; until it exists, nothing is shown.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Does nothing before currentTimeView has been looked up, since the blink only toggles that
	 * view.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Second permission step, storage write. If it is already granted, the sound is set at once.
	 * Otherwise it is requested, first explaining in a dialog when the system says a rationale
	 * should be shown. The group serves as request code so onRequestPermissionsResult can finish
	 * the same action.
	 */
	private void saveWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the requestCode set at the top,
								// since only dismissing the dialog clears it.
								ActivityCompat.requestPermissions(Audio367158.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(msg, listener, cancelListener);
			} else {
				// Request the permission without an explanation.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We already have permission.
			switch (requestCode) {
				case GROUP_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending request code.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Requires mounted external storage, a valid index, a non-live item and, for ringtones,
	 * telephony. It then hands the item, playlist folder and type to SetRingtoneService. Each
	 * failure shows its own toast.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
	 * Only the three RingtoneManager types used here have names; any other type throws.
	 */
	private String getRingtoneTypeName(int type) {
		int strId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}
		return getString(strId);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back goes to cancelListener.
	 */
	private void showConfirmDialog(final String msg, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	/**
	 * Apply dynamic theme background color and opposite foreground mode color to various elements of the activity.
	 */
	private void applyTheme(int defaultButtonColor) {
		// -1 means take the foreground color from the toolbar theme's text color; if no theme is
		// found, normalColor keeps its previous value.
		if (defaultButtonColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultButtonColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				normalColor = defaultButtonColor;
			}
		} else {
			normalColor = defaultButtonColor;
		}

		inactiveColor = normalColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The inactive tint is derived from the normal color. Shuffle and repeat start with
			// it, and the indicator updaters change it by mode.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}

		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTv = (TextView) findViewById(R.id.track_title);
		if (titleTv != null) {
			titleTv.setTextColor(normalColor);
		}

		TextView timeCurrentTv = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTv != null) {
			timeCurrentTv.setTextColor(normalColor);
		}

		ImageView prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTv = (TextView) findViewById(R.id.time_total);
		if (timeTotalTv != null) {
			timeTotalTv.setTextColor(normalColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only while this playlist is the
	 * one playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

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

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode sMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int tintColor;
			switch (sMode) {
				// Sequential mode gets the inactive tint and shuffle mode the normal tint.
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = normalColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
	 * inactive, and ONE_TRACK and ALL_TRACKS are tinted normal.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor;
			switch (rMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = normalColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = normalColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * False for a null URL or for the one remembered in lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the info fields from the item and, when the result has data, from its station figures.
	 * It then swaps the progress dialog for the info dialog on the main thread through handler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clear the task and item references before showing the result.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// This compares identity with the empty result. With data, the song title goes
					// two line breaks below the item title, and the station block lists status,
					// listeners, peak, maximum and bitrate on separate lines.
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + result.getSongTitle() :
								item.title;

						String onlineOfflineDesc = getString(result.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = onlineOfflineDesc + lineSeparator +
								currentListeners + lineSeparator +
								peakListeners + lineSeparator +
								maxListeners + lineSeparator +
								bitRate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Set before showDialog, so onPrepareDialog fills the view instead of leaving
					// it as inflated.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});

		}
	}
}
