/*
 * Runs an audio playlist screen with a track list, transport buttons, a seek bar and a track-info
 * dialog, and drives a bound AudioService through start-service intents that carry a track index.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio366421_PlaylistManager service, which reports back through local broadcasts that replace
 * the playlist field and hand it to the player. onStart binds the player and cache services and
 * registers three local receivers; onStop unbinds and unregisters them. Most UI updates are gated
 * on isPlayingThisPlaylist, so a service playing another list leaves the screen idle. Shuffle and
 * repeat modes persist in shared preferences, and the context menu starts ringtone saving through
 * a write-settings and storage permission chain, sharing, downloads and cache changes.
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

public class Audio366421 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Colors the player controls. A value of -1 takes the text color of the toolbar theme; any
	 * other value is used as is. When stylePrimaryColor is -1 and no toolbar theme is set,
	 * activeColor keeps its earlier value, which is the field initializer on the first call from
	 * onCreate. onToolbarSwatchReady calls this again with the swatch text color.
	 */
	private void applyTheme(final int stylePrimaryColor) {
		if (stylePrimaryColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else {
			activeColor = stylePrimaryColor;
		}

		// With no toolbar theme the inactive color equals the active one, so the shuffle and
		// repeat indicators then look the same in either mode.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.next);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat indicators start in the inactive color here. updateShuffleIcon
		// and updateRepeatIcon switch them to activeColor when their mode is on.
		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * Plays the track at trackIndex in the audio list
	 * @param trackIndex The index of the audio track in the list
	 */
	private void playTrack(final int trackIndex) {
		// set current track of playlist
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// determine which item to play
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter, not the playlist. If there is no adapter or no item at
		// that index, the method stops here, but the playlist's current index has already been
		// moved above.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null)
			return;

		// Without a connected service nothing is sent, so clicks before onServiceConnected only
		// move the playlist cursor.
		if (audioService != null) {
			// The playlist goes to the service before the intent is sent, so the service resolves
			// TRACK_INDEX against this screen's list. startPosition 0 and autoResume false make
			// the track start from the beginning.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// tell the audioService which track to play
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio366421.this, audioService.getClass());
			intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next setTrackTitle look up R.id.track_title
			// again.
			trackTitleView = null;

			// bind to audioService for progress updates
			if (!serviceBound) {
				// serviceBinding is set before bindService so onStart does not bind a second time.
				// Once the service connects, playerConnection refreshes the UI; when already
				// bound, the UI is refreshed at once.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Builds the share text as title (album, artist, year), leaving out empty parts, then appends
	 * the url when the item has one. For example, title "Song", album "A" and year "2001" give
	 * "Song (A, 2001)". With no title, only the url is used. With neither, an empty string is
	 * returned.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Parts are added in a fixed order of album, artist and year, joined by ", ". For
				// example, title "T" with only artist "B" and year "1999" gives "T (B, 1999)", and
				// a title with no other parts stays bare.
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying = title + " (";

					if (haveAlbum) {
						nowPlaying += album;

						if (haveArtist)
							nowPlaying += ", " + artist;

						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveArtist) {
						nowPlaying += artist;

						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
					nowPlaying = title;

				// A title-based text only gets the uri when hasShareableUri is true, while the
				// no-title branch below uses any non-empty uri.
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}

		// A non-empty result is put into the R.string.listening_to format. Callers treat an empty
		// return as the cue to use the app-name fallback.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Static, so it is shared by every instance of this activity. isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Fetch callbacks
	 * use it to reach the UI.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	protected boolean isDetailActivity() {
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int toolbarColor;
	/**
	 * Start values used until applyTheme assigns themed colors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate fills it, and the share
	 * paths use it for fallback text.
	 */
	int fallbackTitleId = -1;
	private boolean playFirstPending; // play first track after playlist has loaded (or been expanded)
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause. Track-info
	 * callbacks do nothing while it is true, because they hold the old activity.
	 */
	private boolean retainingInstance;

	// service and receivers to handle connections and track info changes
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the player has been requested, so onStart and playTrack do not bind
	 * twice, and so onStop knows playerConnection must be unbound. Both this flag and serviceBound
	 * are cleared only in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in playerConnection. It is null before the first connection and after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect. When it is null, the
	 * download and delete actions fall back to startService intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The item whose info is being fetched. It is non-null only while the progress dialog is
	 * pending, and onSaveInstanceState keeps it so a recreated activity restarts the fetch.
	 */
	AudioItem trackInfoItem;
	private Playlist playlist;

	// controls
	private ImageButton playButton;
	private ImageButton pauseButton;

	private final static Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

	// track info, to reuse while rotating or showing the dialog again
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Saved and restored under the bundle key "LastBad7Html". isNewHtml compares candidate urls
	 * against it.
	 */
	volatile String lastBadHtml; // needed to skip multiple failed downloads of the same url if offline
	TrackInfoTask trackInfoTask;

	// refresh action handling
	private boolean refreshNeeded;
	/**
	 * refreshItem is the refresh menu entry, present only when refreshNeeded. progressPending
	 * records a request to show refresh progress made before the menu existed. playlistExpandable
	 * is true when the resource arrays describe a list that the manager service expands and saves.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean playlistExpandable;

	// player
	private PlayerType playerType = PlayerType.STREAM;

	// save permission if we don't have it yet
	private int permissionRequest = -1;
	/**
	 * These hold the ringtone type code (1 ringtone, 2 notification, 3 alarm) and the track index
	 * while a permission dialog or request is outstanding. -1 means nothing is pending, and every
	 * exit path of the permission chain resets both.
	 */
	private int permissionTrack = -1;

	private int lastRotation = -1;
	private CacheSyncTask cacheTask;

	/**
	 * Read from the "AutoPlayTrack" extra and used once by refreshAdapter or onServiceConnected,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * The last text passed to setTrackTitle. It survives recreation through the bundle and is
	 * compared with R.string.no_track to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * These switches decide which context menu groups are offered and handled, and whether share
	 * shows as a toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayout;

	// keep track of whether the blinking current time is visible
	private boolean blinkVisible = false;

	/**
	 * Maps a RingtoneManager type to its localized name for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	// ringtoneType is the request code: 1 = ringtone, 2 = notification, 3 = alarm
	private void saveRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
		// The pending request is stored before anything else, because the dialog listeners and
		// onRequestPermissionsResult read these fields rather than the arguments.
		permissionRequest = ringtoneType;
		permissionTrack = trackIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage permission the method only asks. The request code is the type code 1 to
		// 3, so onRequestPermissionsResult can tell which save to run once the user answers.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequest holds the same 1 to 3 code here,
										// matching the cases in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio366421.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequest = -1;
										permissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequest = -1;
								permissionTrack = -1;
							}
						}
				);
			}
			else {
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
			}
		}
		else {
			// With the permission already granted, the 1 to 3 code is mapped back to a
			// RingtoneManager type. An unknown code saves nothing but still clears the pending
			// state below.
			switch (ringtoneType) {
				case 1:
					saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared here because no system callback follows on this path.
			permissionRequest = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366421_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Saves the specified ringtone to the device as specified by the user
	 * @param trackIndex The index of the track in the playlist
	 * @param ringtoneType The type of ringtone to save
	 */
	private void saveRingtone(final int trackIndex, final int ringtoneType) {
		// External storage must be mounted before any check on the track, so an unmounted device
		// always gets this toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// An out-of-range index yields null and the "could not get selected item" toast.
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				// cannot set a live stream at the moment
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// cannot set ringtone on wifi-only device
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The copy and registration are done by SetRingtoneService. Its RINGTONE_SET or
				// ERROR broadcast reaches SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
	 * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent i = new Intent("com.mivorio.alkitab.Audio366421.PlaylistManager.action.LOAD", null, Audio366421.this, Audio366421_PlaylistManager.class);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366421_playlist.json");
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	/**
	 * Ends a track-info fetch. The task and item are cleared on the calling thread, and the dialog
	 * work is posted to the main thread. This path never fills artist, album or year; only the tag
	 * listener in onPrepareDialog provides those.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		trackInfoTask = null;
		trackInfoItem = null;

		// continue on the UI thread
		if (mainHandler != null) {
			// The post moves the work to the main thread, where the progress dialog is swapped for
			// DIALOG_SHOW_TRACK_INFO. onPrepareDialog then copies the fields below into the view.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// copy the results to local variables
					String separator = System.getProperty("line.separator");
					// DownloadResult.empty() marks a failed or skipped fetch. Only a real result
					// adds the stream name and the listener and bitrate lines.
					if (info != null && info != DownloadResult.empty()) {
						// The song title goes after two line separators. For example, item title
						// "Radio One" and song "Tune" give "Radio One", a blank line, then "Tune".
						// An empty song title leaves just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + separator + separator + info.getSongTitle()) : item.title;
						// Five lines are built: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, each joined by the platform line
						// separator.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Cleared so values from an earlier dialog do not show for this stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// now actually show the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null url that differs from the last url whose metadata fetch failed. A url
	 * that has just failed is therefore not fetched again, and onPrepareDialog shows an empty
	 * result for it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The cache service maps a cached name to a full file path. The result is false while the
	 * service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		AudioCacheService cache = cacheService;
		return cache != null && path != null && path.length() > 0 && new File(cache.getCachedFilePath(path)).exists();
	}

	/**
	 * Asks the user to grant the write-settings permission. OK opens the system screen for this
	 * app's package with REQUEST_WRITE_SETTINGS, and onActivityResult then resumes or drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		permissionRequest = ringtoneType;
		permissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Stored permissionRequest and permissionTrack stay set across
								// this activity round trip; onActivityResult reads them.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.alkitab"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequest = -1;
								permissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequest = -1;
						permissionTrack = -1;
					}
				}
		);
	}

	/**
	 * Null or empty messages are ignored. The shared toast gets the new text and is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener gets both buttons and tells them apart by whichButton. The cancel
	 * listener covers back and outside touches, where no button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * The screen's playlist and the service's playlist can be separate objects, so the mode is set
	 * on both.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service list is shuffled only when hasSameOrder says it does not already match
			// the screen's freshly shuffled list, or when the screen has no playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Saved under "PLAYLIST_MODE" in the file from getPrefs, where getShuffleMode reads it
		// back. commit writes before returning.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Pushes the repeat mode to the service and the screen's playlist, recolors the indicator and
	 * saves the mode under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE only changes the tint to activeColor and keeps the current drawable. Every other
	 * mode resets the drawable and uses inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Picks a drawable and tint per mode: OFF shows the repeat icon inactive, ONE_TRACK the
	 * repeat-one icon active, and ALL_TRACKS the repeat icon active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK is the only mode with a separate drawable.
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The pause button shows only while playing and while the service holds this screen's
	 * playlist; otherwise the play button shows. Both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	//region preferences handling
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. With preferences present, a missing key gives
		// DEFAULT_REPEAT_MODE through the getString default, so the playlist, service and default
		// chain runs only when getPrefs returns null.
		Playlist.RepeatMode rm = null;

		SharedPreferences prefs = getPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null)
			rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name()));

		// Fallback order is the screen's playlist, then the service, then OFF.
		if (rm == null) {
			if (playlist != null)
				rm = playlist.repeatMode;

			else if (audioService != null)
				rm = audioService.getRepeatMode();

			else
				rm = DEFAULT_REPEAT_MODE;
		}

		return rm;
	}

	/**
	 * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (sm == null) {
			if (playlist != null)
				sm = playlist.shuffleMode;

			else if (audioService != null)
				sm = audioService.getShuffleMode();

			else
				sm = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return sm;
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes. savePlaylistState uses the
	 * separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the list scroll position, the player state and the current track in the activity's
	 * own preferences. refreshAdapter reads "listIndex" back to restore the scroll. Nothing is
	 * saved before listLayout exists.
	 */
	private void savePlaylistState() {
		// get position in recycler list and save it
		if (listLayout != null) {
			int position = listLayout.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list or a row taller than
			// the view, so the top is stored.
			if (position == -1)
				position = 0;

			// The per-activity file, not the one from getPrefs.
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
	//endregion

	//region activity load/close/save/restore handlers
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the system write-settings screen, a granted permission resumes the stored ringtone
		// request, which next checks storage permission. A refusal drops the request.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequest != -1 && permissionTrack != -1)
						saveRingtoneWithPermission(permissionRequest, permissionTrack);
				}
				else {
					permissionRequest = -1;
					permissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
	 * next either drive the service or, when it holds another list, only move this list's cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, Audio366421.this, audioService.getClass());
					// Play resumes from the playlist's current index, or index 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
					startService(i);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, Audio366421.this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, Audio366421.this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.prev: {
				// When the service plays another list, or none, the cursor moves locally and the
				// rows are redrawn so the highlighted track changes without starting playback.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio366421.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, Audio366421.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode sm = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
				if (sm == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

			case R.id.indicator_repeat: {
				Playlist.RepeatMode rm = this.getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (rm) {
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
			break;
		}
	}

	/**
	 * Sets up the screen: inflates the controls, wires the listeners, restores the dialog and
	 * refresh state, then builds the playlist at once or hands loading to the manager service.
	 * Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio366421_activity_title);

		// The controls stub is inflated before the button lookups below, which would otherwise
		// find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		// trackList is dereferenced without a null check here and in later handlers, so the layout
		// must contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		listLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayout);

		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getAppNameId(this);
		}

		// track info was restored
		boolean showingInfo;
		// Restores the dialog texts, status line and refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running at save time counts as showing info. That forces a zero
			// maximum age when the playlist is loaded below.
			if (trackInfoItem != null)
				showingInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			showingInfo = false;

		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed in the starting intent, for example from the notification. -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// load existing playlist if necessary
		if (!Audio366421_PlaylistManager.isLoading(this)) {
			// When no load is in progress, an expandable list is loaded from its saved JSON, while
			// any other list is built from the resource arrays right away and attached.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio366421_track_types, R.array.Audio366421_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// only refresh daily
				long maxAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
				// For example, a normal launch asks for at most 86400000 ms, which is 24 hours.
				// Restoring a track-info dialog asks for 0.
				loadPlaylist(maxAge);
			}
			else {
				// The list is built in place with the saved shuffle and repeat modes and this
				// class as owner, so no broadcast is needed before the adapter is set.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio366421/playlist_832659_670689_366421";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio366421_track_files, R.array.Audio366421_track_titles, R.array.Audio366421_track_descriptions, R.array.Audio366421_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}
		else {
			// While a load is already running only the flags are set, and only on a fresh start; a
			// restored bundle has already supplied them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio366421_track_types, R.array.Audio366421_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Refresh progress is requested now. With no menu yet it is only remembered as
			// progressPending.
			if (Audio366421_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// advertising set up
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// save values for rotation adjustment
		Display windowDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (windowDisplay != null)
			lastRotation = windowDisplay.getRotation();

		// Themes the controls from the toolbar theme until onToolbarSwatchReady supplies colors.
		applyTheme(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged. The text color, which may
	 * also be -1, goes to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyTheme(textColor);
	}
	//endregion

	//region dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// The progress dialog only shows a spinner. onPrepareDialog starts the actual fetch.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(Audio366421.this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the running task and clears trackInfoItem, so the fetch is not
				// saved and restarted on rotation. Nothing happens when no task is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return pd;
			}

			case DIALOG_SHOW_TRACK_INFO: {
				// The view is inflated each time the dialog is created and kept in trackInfoView,
				// which onPrepareDialog fills and onSaveInstanceState reads for the scroll
				// position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio366421.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Cancels a running info task. audioService is only dropped here, because unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The menu item id carries the track index and the group id selects the action, matching how
	 * onCreateItemContextMenu adds entries. An id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		// A disabled group breaks out to the final return true, so the event counts as handled
		// without doing anything.
		switch (item.getGroupId()) {
			case 1: { // ringtone
				if (ringtoneMenuEnabled) {
					// Write-settings permission comes first. saveRingtoneWithPermission then
					// handles storage permission and the save.
					if (canWriteSettings())
						saveRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
					return true;
				}

				break;
			}

			case 2: { // notification
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						saveRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
					return true;
				}

				break;
			}

			case 3: { // alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						saveRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
					return true;
				}

				break;
			}

			case 4: { // share
				if (shareMenuEnabled) {
					// The share text comes from nowPlayingText, falling back to "listening to"
					// plus the app name. No chooser is shown when there is no playlist or item.
					Intent intent = null;

					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String nowPlaying = nowPlayingText(playlistItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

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
			}

			// Only records the item and shows the progress dialog; onPrepareDialog then starts the
			// fetch for it. The event is consumed even when the item cannot be found.
			case 6: // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Only remote, non-live items are downloaded. The play intent is wrapped in a
			// PendingIntent that the cache service fires when the download finishes.
			case 11: // download and play when finished
			{
				if (playlist != null) {
					AudioItem urlItem = playlist.getItem(trackIndex);
					if (urlItem != null && urlItem.isDownloadable() && !urlItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.nextId().
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = this.playlist;
						String title = urlItem.title;

						Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366421_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);

						// The play intent also carries a PendingIntent for the manager's load
						// intent on the same JSON file, with its own request code.
						Intent loadIntent = Audio366421_PlaylistManager.createLoadIntent(this, "Audio366421_playlist.json");
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(urlItem.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", urlItem.uri);
							intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
					}
				}

				return true;
			}

			// Both groups simply play the track, like a row click.
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			case 12: // download
			{
				if (playlist != null) {
					AudioItem urlItem = playlist.getItem(trackIndex);
					if (urlItem != null && urlItem.isDownloadable() && !urlItem.type.isLiveStream()) {
						// Same direct-call or intent split as group 11, but with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.download(urlItem.uri);
							return true;
						}

						// no bound cache service, use an intent instead
						Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", urlItem.uri);
						intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 13: // cancel download
			{
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem urlItem = playlist.getItem(trackIndex);
					if (urlItem != null) {
						cacheService.cancelDownload(urlItem.uri);
						return true;
					}
				}

				return true;
			}

			case 16: // pause
			{
				// Pause, and stop below, act only when the service holds this playlist and the
				// chosen track is its current one.
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					if (isPlayingList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio366421.this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 17: // stop
			{
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					if (isPlayingList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio366421.this, audioService.getClass());
						startService(intent);
						return true;
					}
				}

				return true;
			}

			case 18: // reset
			{
				// For the current track the player also seeks to 0. Either way the stored progress
				// for the item key is set to 0, which needs the cache service for tracks that are
				// not playing, and the rows are redrawn.
				boolean resetProgress = false;

				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					if (isPlayingList) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						resetProgress = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
							resetProgress = true;
						}
					}

					if (resetProgress) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				return true;
			}

			case 19: // delete cached file
			{
				// Deletion uses the bound cache service, or a DELETE intent when it is not bound.
				if (playlist != null) {
					AudioItem urlItem = playlist.getItem(trackIndex);
					if (urlItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(urlItem.uri);
							return true;
						}

						Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", urlItem.uri);
						startService(intent);
						return true;
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	//endregion

	private void refreshAdapter() {
		// Attaches the playlist to the list, creating the adapter on first use with this activity
		// as click and context-menu listener. It then restores the saved scroll row and runs any
		// pending auto-play.
		if (trackList == null)
			return;

		// Later calls keep the adapter and swap its playlist, so the scroll position and listeners
		// stay.
		if (trackList.getAdapter() == null)
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366421));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the row stored by savePlaylistState, or row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (listLayout != null)
				listLayout.scrollToPosition(position);
		}

		// Auto-play needs both a playlist and a connected service. Otherwise the pending request
		// stays for onServiceConnected.
		if (playlist != null && audioService != null) {
			// play track passed as extra (usually from notification bar)
			if (autoPlayTrack >= 0) {
				boolean samePL = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so play starts when the service is stopped, or is
				// paused on another list. For example, a service paused on this same list is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePL)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else {
				if (!playFirstPending)
					return;

				boolean samePL = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePL)
					playTrack(0);
			}

			playFirstPending = false;
		}
	}

	/**
	 * Keeps the service's playlist in sync with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With a playlist on the service, its position and state are carried over to the new list;
		// without one, the new list is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// Compared with the playlist field, which callers have already set to newPlaylist.
				// A different logical list on the service returns early, leaving the service list
				// untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only while it still points at the item being
					// played. Otherwise the playing item is looked up in the new list, first by
					// item and then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new list takes the service's playback state, so saved and drawn states match
				// the player.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both with and without a previous service list, unless the early return
			// fired.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the options menu. Share becomes a toolbar action when enabled, and refresh stays only
	 * for expandable lists; a progress request made before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown as an action with its own icon, or removed entirely.
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem is kept so updateRefreshAction and stopRefreshProgress can expand and
		// collapse it.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				updateRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Unhandled items, and repeat items chosen without a playlist, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first, because expanding replaces the playlist and
				// refreshAdapter restores "listIndex".
				savePlaylistState(); // save the current position before doing anything
				expandPlaylist(); // expand from resources
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String nowPlaying = "";

				// A prepared service supplies the text, minus the no_track placeholder, plus a
				// shareable uri of its current item. Otherwise the text comes from the screen's
				// current item.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";

						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = nowPlayingText(playlist.getCurrentItem());
				}

				// Reached when nothing is prepared and there is no current item, or when the item
				// has no title or uri.
				if (nowPlaying.length() == 0) {
					// fallback if metadata is not available (yet)
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.goto_current_track:
			{
				// This action always only shows the no-current-track toast.
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.shuffle_mode_on:
				handled = true;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				handled = true;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat options take effect only with a playlist; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		// Returns false only when neither this method nor the superclass handled the item.
		if (!handled)
			if (!super.onOptionsItemSelected(item))
				return false;

		return true;
	}

	/**
	 * Saves the list state on every pause and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets again during a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// get position in recycler list and save it
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Before the progress dialog shows, this starts the right metadata fetch for trackInfoItem.
	 * Before the info dialog shows, it copies the stored texts into trackInfoView.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = trackInfoItem;
				// With no item the dialog is removed on a later main-thread pass, after this
				// prepare call has returned.
				if (item != null) {
					// Live streams take the metadata fetch, which only fills the title and the
					// stream status lines.
					if (item.type.isLiveStream()) {
						// A url whose last fetch failed is not tried again; an empty result is
						// shown straight away.
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							MetadataFetchTask.Listener onInfoListener = new MetadataFetchTask.Listener() {
								@Override
								public void onMetadataFetched(DownloadResult result) {
									lastBadHtml = null;
									if (!retainingInstance)
										showTrackInfo(item, result);
								}

								@Override
								public void onMetadataFailed() {
									lastBadHtml = item.uri;
									if (!retainingInstance)
										showTrackInfo(item, DownloadResult.empty());
								}
							};

							MetadataFetchTask info = new MetadataFetchTask(onInfoListener);
							trackInfoTask = info;
							info.execute(new String[]{item.uri});
							return;
						}

						// Reached for a live url that just failed; lastBadHtml is cleared only by
						// a later success.
						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					trackInfoItem = item;

					// listener to handle callbacks to dialog code
					TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(String title, String artist, String album, String year) {
							// skip if we're rotating (task will refer to old activity)
							if (!retainingInstance) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								// A blank tag title falls back to the playlist title. Artist,
								// album and year are shown as returned, and empty ones are hidden.
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_SHOW_TRACK_INFO);
							}
						}

						@Override
						public void onTrackInfoFailed() {
							if (!retainingInstance)
								showTrackInfo(item, DownloadResult.empty());
						}
					};

					// Assets are read through a file descriptor on the asset, prefixed with the
					// playlist folder when there is one.
					if (item.isAsset()) {
						AssetInfoTask assetLoadTask = new AssetInfoTask(tagsListener);
						trackInfoTask = assetLoadTask;
						try {
							// fetch metadata from the asset, inside the playlist folder if there is one
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "f" and uri "a.mp3" open the asset "f/a.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetLoadTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// An asset that cannot be opened ends the fetch with an empty result,
							// posted to the main thread like the other outcomes.
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, DownloadResult.empty());
									}
								});
							}
						}
						return;
					}

					// fetch metadata from the cached file
					final StreamMetadataTask cftask = new StreamMetadataTask(tagsListener);
					// Any other item is read from its uri by StreamMetadataTask, with the same
					// listener.
					trackInfoTask = cftask;
					cftask.execute(new String[]{item.uri});
				} else if (mainHandler != null) {
					// Runs after onPrepareDialog returns instead of removing the dialog while it
					// is being prepared.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;

			case DIALOG_SHOW_TRACK_INFO: {
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section below (artist, album, year, stream status, description) shows
					// its heading, divider and text only when its text is non-empty; otherwise all
					// three are hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out;
								// before that the scroll view has no content to move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY); // restore scroll position
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem smMenuItem = subMenu.findItem(id);
				if (smMenuItem != null)
					smMenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				int id = R.id.repeat_mode_off;
				// OFF and any other mode keep the default repeat_mode_off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem rmMenuItem = subMenu.findItem(id);
				if (rmMenuItem != null)
					rmMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes set in saveRingtoneWithPermission. Only a
	 * granted first result saves, using the stored track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every outcome, including denials and codes passed to the
		// superclass.
		permissionRequest = -1;
		permissionTrack = -1;
	}

	/**
	 * On return to the screen, an expandable list is refreshed by its manager status: EXPANDED
	 * re-expands from resources, SAVED reloads with a one-day maximum age, and other states do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio366421_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist(); // refresh from resources
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L); // refresh every 24 hours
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
	 * Marks a configuration change so pending track-info callbacks skip their UI work.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//endregion

	//region progress and track info handlers
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate can restart it.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo",trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the open dialog; otherwise the last stored value
		// is kept in the field and only the texts are saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// persist info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds the player and cache services, registers the three local
	 * receivers and draws the playback UI. Each step is skipped when already done, so repeated
	 * calls before onStop do nothing extra.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// always use the latest player type
		playerType = PodcastPreferences.getPlayerType(this);

		// start the audioService, bind to it for updates and control playback
		if (!serviceBound && !serviceBinding) {
			// Binding with the START action creates the service if needed. The UI updates when
			// playerConnection reports the connection.
			serviceBinding = true;

			final Intent intent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService's result is kept as the bound flag, so a failed bind is not unbound in
			// onStop.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// track progress by registering receivers
		if (audioServiceReceiver == null) {
			// These receivers are registered with LocalBroadcastManager, so they only get
			// broadcasts sent inside this process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Before the service connects this shows the idle state: disabled seek bar, 0:00 times and
		// the no_track title.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, then releases everything onStart acquired. Cached views are
	 * dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving.
		if (playlistExpandable && !Audio366421_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unbinds when a bind was only requested, too; both flags are cleared so onStart binds
		// afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// trackTitleView and seekBar are looked up again on next use.
		trackTitleView = null;
		seekBar = null;

		resetBlink();
		stopRefreshProgress();
	}

	/**
	 * Builds the long-press menu for one row, using the track index as each item id and the action
	 * as the group id. An invalid index gives an empty menu with no header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
		AudioItem item = null;
		// The null branch below is only reached when getItem returns null for a valid index.
		if (this.playlist != null && playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);
		else
			return;

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 is track info; onContextItemSelected handles groups 1 to 4 and 6 for the
			// entries added here.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneMenuEnabled) {
			// The ringtone entry appears only on devices with telephony, matching the check in
			// saveRingtone.
			if (hasTelephony())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Negative indexes, which the adapter can pass for rows without a track, are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		// check for valid trackIndex to avoid playing empty tracks
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	//endregion

	//region player service handlers

	/**
	 * Broadcast receivers for audio service updates
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from player broadcasts, but only while the service holds this
		 * screen's playlist, so another list's events never change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// don't do anything if we're not playing this playlist
			if (!isPlayingThisPlaylist())
				return;

			// handle the various broadcast actions
			if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title, switches to the pause button and resets the
					// time and seek bar.
					case Preparing:
						// set track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// make pause button visible and play button invisible
						updatePlayPauseButtons(true);
						resetBlink(); // hide blinking current time

						// reset seekbar progress
						if (seekBar != null)
							seekBar.setProgress(0);

						// reset the elapsed time
						setCurrentTime("0:00");
						break;

					// Paused starts the blinker so the elapsed time flashes.
					case Paused:
						// make play button visible and pause button invisible
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();

						break;

					// Playing runs the full refresh, which also starts the once-per-second
					// progress updater.
					case Playing:
						updatePlaybackUi();

						// make pause button visible and play button invisible
						updatePlayPauseButtons(true);
						resetBlink(); // hide blinking current time
						break;

					// Stopped resets the seek bar and time, and clears the title unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						// reset seekbar progress
						if (seekBar != null)
							seekBar.setProgress(0);

						// reset the elapsed time
						setCurrentTime("0:00");

						// make play button visible and pause button invisible
						updatePlayPauseButtons(false);
						resetBlink(); // hide blinking current time

						// For example, a title "Song" becomes an empty line, while "no track" text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
				}

				// Rows are redrawn after any state change so their playing indicators follow the
				// player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until the seek bar has been found by
				// updatePlaybackUi.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A stopped player with a real status shows an empty
				// title instead of the incoming text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Stops the blinker and leaves the elapsed time visible, since the blink may have stopped
	 * while it was hidden.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	//endregion

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Matches both actions it is registered for in onStart; neither branch changes any state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// handle the various broadcast actions
			if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//region PlaylistManager handlers
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies results from the playlist manager service. LOADED and EXPANDED replace the
		 * playlist and sync it with the player, NOT_LOADED falls back to expanding from resources,
		 * and an expanding error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only reset the service playlist if the service is playing this playlist (or none)
				boolean reset = true;
				// The reset decision is read before the playlist field is replaced, because
				// afterwards isSamePlaylist would compare the service's list against the newly loaded one.
				// It stays true when the service has no playlist yet, and false when it is playing
				// a different list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					reset = false;

				// Modes are read from preferences before the swap and applied to the new list, so
				// a reload keeps the user's choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio366421_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the player's current track and state over to the new list.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back through the manager.
					savePlaylist();

					// players need the new instance of the playlist
					if (reset) {
						// A service that had no list, or had this one, gets the new instance.
						// syncServicePlaylist may already have set it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// if we're playing and paused, make sure blinker is showing
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// A paused player on this list gets the blinking time again after the
						// reload.
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// only reset the service playlist if the service is playing this playlist (or none)
				boolean reset = true;
				// Same reset decision as for LOADED, taken before the playlist field changes.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					reset = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio366421_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// players need the new instance of the playlist
					if (reset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expanding has finished, so the refresh spinner stops even when no playlist was
				// returned.
				stopRefreshProgress();
			}
			else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.alkitab.Audio366421.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an
					// effect, which is stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to write the current playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.alkitab.Audio366421.PlaylistManager.action.SAVE", null, Audio366421.this, Audio366421_PlaylistManager.class);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366421_playlist.json");
		// The list itself goes through setCurrentPlaylist, not through the intent, and is set
		// before the service is started.
		Audio366421_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. The result
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.alkitab.Audio366421.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366421_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio366421/playlist_832659_670689_366421";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The expander supplies a base list with the current modes and this class as owner; the
		// intent carries the resource array ids to expand it from.
		Audio366421_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366421_track_files);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366421_track_titles);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366421_track_descriptions);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366421_track_types);
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366421_playlist.json");
		// The manager saves the list after expanding, so later starts can load it instead.
		i.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		// Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
		// stopRefreshProgress.
		updateRefreshAction();
	}
	//endregion

	//region cache service handlers
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect the cache service is pointed at its shared file, merges this screen's cache file
	 * into it, and then a CacheSyncTask checks every track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			// selectFile runs before mergeCache, so the merge goes into the selected file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio366421_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio366421.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
			cacheService = null;
		}
	};

	/**
	 * Reconciles cache records with files on disk and with playback in the background, returning
	 * whether anything changed. onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio366421 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			boolean modified = false;

			if (playlist != null && cache != null) {
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePL = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, tracks are compared against
					// AudioItem.empty(), and the samePL checks below keep the current-track branch
					// off.
					AudioItem currentItem = samePL ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					modified = false;
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						final String url = item.uri;
						boolean current = item.isSameTrack(currentItem);
						if (cache.isTracked(url)) {
							CacheItem existingItem = cache.getCacheItem(url);
							// A record marked downloaded whose file is gone, or whose storage
							// can't be read, loses the flag. For example, a file deleted outside
							// the app is shown as not downloaded after the next sync.
							if (existingItem.downloaded) {
								// make sure the downloaded file still exists
								if (!(storageReadable && activity.cachedFileExists(existingItem.fileName))) {
									cache.setDownloadedFlag(url, false);
									modified = true;
								}
							} else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the flag gets the flag when the file
								// exists, or drops back to NONE.
								if (storageReadable && activity.cachedFileExists(existingItem.fileName))
									cache.setDownloadedFlag(url, true);
								else
									cache.setStatus(url, CacheItem.CacheState.NONE);

								modified = true;
							}

							CacheItem.CacheState state = existingItem.state;
							// While downloads are allowed, queued entries start downloading,
							// except live or non-remote items.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								// Queued entries start downloading while downloads are allowed;
								// live and non-downloadable items stay queued.
								if (item.isDownloadable() && !item.type.isLiveStream())
									cache.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePL || !current)) {
								// A track still marked playing or streaming is set to STOPPED when
								// it is not the service's current track on this list.
								cache.setStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, and PAUSED while paused.
						if (samePL && current) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									cache.setStatus(url, CacheItem.CacheState.STREAMING);
								else
									cache.setStatus(url, CacheItem.CacheState.PLAYING);

								modified = true;
							} else if (activity.audioService.isPaused()) {
								cache.setStatus(url, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; no playback states are touched.
					int size = playlist.size();
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						final String url = item.uri;
						if (cache.isTracked(url)) {
							CacheItem existingItem = cache.getCacheItem(url);
							// A downloaded record whose file still exists is skipped, so modified
							// stays unchanged for it.
							if (existingItem.downloaded) {
								if (storageReadable && activity.cachedFileExists(existingItem.fileName))
									continue;

								cache.setDownloadedFlag(url, false);
							} else {
								if (existingItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageReadable && activity.cachedFileExists(existingItem.fileName))
									cache.setDownloadedFlag(url, true);
								else
									cache.setStatus(url, CacheItem.CacheState.NONE);
							}

							modified = true;
						}
					}
				}
			}

			// Boxed because the untyped AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object o) {
			// Cancelled tasks skip the redraw, so an activity stopped mid-sync is not updated.
			Boolean modified = (Boolean)o;

			if (!this.isCancelled()) {
				// update the list to show the new cache states
				if (modified && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//endregion

	//region private class variables
	private CacheServiceHandle cacheHelper;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. The tick timing is set
	 * in BlinkController.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the player and reschedules itself every 1000 ms
	 * while playing. It stops once playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				// update the seekBar again if we're still playing
				int seekPosition = audioService.getCurrentPosition();
				// -1 means no position is available; the bar gets -1 and the label "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				// Rescheduling goes through the seek bar, so it stops once onStop drops the
				// seekBar field.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Stores the service, redraws the UI, and then reconciles the screen's playlist with the
	 * service's one and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();

			// A service with no list, or an empty one, gets this screen's list. A service already
			// holding the same logical list lends its instance, so both share one object.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// update only if the playlist we have matches the loaded playlist
					if (playlist.isSamePlaylist(pl)) {
						// Adopting the service's instance keeps the current index and states
						// shared between player and rows.
						playlist = pl;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(pl);
					}
				}

				// Same start rule as refreshAdapter: play when stopped, or when paused on a
				// different list.
				if (autoPlayTrack >= 0) {
					boolean samePL = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePL)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false; // cancel pending play if we play a track from the notification bar
				} else if (playFirstPending) {
					// A pending first-track play starts without the stopped or paused check that
					// the auto-play branch uses.
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so it is saved and restored
		// regardless.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private TextView trackTitleView;

	/**
	 * Lazily finds and keeps the total-time view; onStop does not clear it.
	 */
	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private TextView totalTimeView;

	/**
	 * Lazily finds and keeps the elapsed-time view, which resetBlink and the blinker also use.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private TextView currentTimeView;

	/**
	 * False when the service or playlist is missing, or when isSamePlaylist says the service holds
	 * a different list.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The write-settings permission exists from Android M on; older versions always count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means a device
	 * without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// shows refresh progress on the refresh action, or remembers to do so once the action exists
	private void updateRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapsing the action view ends the spinner. Clearing progressPending stops a later
	 * onCreateOptionsMenu from starting it again.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressPending = false;
	}
	//endregion

	void updatePlaybackUi() {
		// Redraws the controls from the player. The seek bar is looked up on every call, and
		// nothing is drawn when the layout has none.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// make sure the playlist actually matches, then update the ui
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The player's title is used only when no title is shown yet or the
					// placeholder is up, so error messages stay visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getCurrentPosition();
					String progressText = "0:00";

					// For example, a position of -1 sets the bar to 0 and keeps "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						progressText = TimeFormatter.format(seekPosition);
					} else
						seekBar.setProgress(0);

					setCurrentTime(progressText);

					final int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);

					setTotalTime(totalTime);

					// Starts the progress updater, which then reschedules itself while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks only while the service still holds this list, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(value);
							}

							setCurrentTime(TimeFormatter.format(value));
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
				// The idle state: disabled bar, 0:00 times, the no_track title, a visible time and
				// redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private SeekBar seekBar;

	/**
	 * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * REQUEST_WRITE_SETTINGS is the activity result code checked in onActivityResult.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int DIALOG_SHOW_TRACK_INFO = 2;
	private final static int REQUEST_WRITE_SETTINGS = 50;
}
