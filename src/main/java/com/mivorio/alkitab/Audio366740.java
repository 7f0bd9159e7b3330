/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded. The seek bar, time labels,
 * play/pause buttons and shuffle/repeat icons mirror the service's state. When the service plays a
 * different playlist, most of these controls fall back to acting on the local list. The playlist
 * is either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio366740_PlaylistManager, which hands the result back through its static current playlist
 * plus a broadcast. Service bindings, three local broadcast receivers and a cache-sync AsyncTask
 * are set up in onStart and released in onStop. Context-menu actions cover track info dialogs,
 * sharing, cache downloads and setting a track as a ringtone, notification or alarm sound once the
 * needed permissions are granted.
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

public class Audio366740 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background color last received in onToolbarSwatchReady; -1 swatches leave it unchanged.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. Other code compares it with R.string.no_track to decide
	 * whether the title may be overwritten, and it is saved in the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected. onStop
	 * unbinds only while it is true, so a failed bind is never unbound.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured on save and reapplied after
	 * the description is shown; every new info lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is parcelled into the saved
	 * state so a recreated activity still counts as restoring track info, and cleared once the
	 * result is shown or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch failed. isNewBadHtml checks it so the same
	 * stream is not fetched again, and the info dialog opens directly with empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that Audio366740_PlaylistManager must load
	 * or expand. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available.
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean playlistPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should show but no refresh menu item exists yet;
	 * onCreateOptionsMenu replays it through showRefreshItem.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether the options menu keeps the Refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceHandle pendingBinder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId = -1;
	/**
	 * Pending save request: 1 is ringtone, 2 is notification and 3 is alarm, with -1 meaning none.
	 * It is always set and cleared together with pendingTrackIndex, and is reused as the runtime
	 * permission request code.
	 */
	private int requestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colors until applyThemeColors derives them from the toolbar theme or a swatch.
	 * accentColor paints active controls, and tintColor paints shuffle/repeat icons in their off
	 * state.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart or playTrack does not bind again before
	 * onServiceConnected runs. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the paused-time blink; each blink tick flips it.
	 */
	private boolean textBlinkState = false;
	/**
	 * Created with the activity and used to post dialog changes from task callbacks and from
	 * onPrepareDialog onto its thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
	 * once, either on service connection or on playlist refresh, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service and reconciles the two playlists. If the service already holds a
	 * non-empty playlist that is the same as ours, that instance is adopted so the list shows the
	 * service's order and current index. If the service holds nothing, it receives ours. After
	 * that, any pending auto-play request is carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks that follow
			// handle the case where that yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service paused on this playlist shows its position blinking, just as a
			// STATE_CHANGED Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// A different non-empty playlist in the service is left alone, so the activity
					// keeps its own list while another playlist plays.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The requested track plays only when the service is stopped, or paused on another
				// playlist. Example: with autoPlayTrack 3 and the service paused on this same
				// playlist, nothing restarts, but the request is still consumed.
				if (autoPlayTrack >= 0) {
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistPending = false;
				}
				else if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it selects its cache file and merges this activity's own
	 * cache file into it. A CacheSyncTask then reconciles each track's cache record against
	 * storage.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.serviceRef.get();
			cacheBound = true;
			// Select comes before merge, and both come before the sync task reads tracking data.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio366740_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio366740.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingBinder = null;
			audioCacheService = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (textBlinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipped after each tick so the next run applies the opposite visibility.
				textBlinkState = !textBlinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time label, then reschedules itself every 1000 ms while
	 * the service is playing. When playback stops the chain ends, and updateControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			int seekPosition = audioService.getCurrentPosition();
			// getCurrentPosition returns -1 when no position is known; the label then shows 0:00
			// instead of a formatted time.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/** Saves the state of the activity to the given Bundle. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending. onCreate uses it to treat the screen as
		// restoring track info.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog here, because the view is gone
				// when onPrepareDialog runs again after recreation.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// The pending-progress flag is stored under the "StartProgressWhenActionReady" key, so a
		// refresh in progress shows again once the recreated menu exists.
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Applies the given color (or the toolbar theme's color for -1) to the player controls. */
	private void applyThemeColors(int color) {
		// -1 stands for no explicit color: the text color of the toolbar theme is used. If that
		// theme cannot be resolved, the previous accentColor is kept.
		if (color == -1) {
			int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, tbTheme);
				accentColor = ThemeUtils.getTextColor(themeContext);
			}
		} else {
			accentColor = color;
		}

		// tintColor starts equal to the accent and becomes the theme's inactive shade of it when
		// the toolbar theme resolves. updateRepeatIcon and updateShuffleIcon use it for the off
		// state.
		tintColor = accentColor;
		int navTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (navTheme != 0) {
			Context navContext = ThemeUtils.getThemedContext(this, navTheme);
			tintColor = ThemeUtils.getInactiveColor(navContext, accentColor);
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio366740_activity_title);

		ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls_stub != null) {
			music_controls_stub.setLayoutResource(R.layout.music_controls);
			// Without this the inflated child gets the same ID as the stub.
			music_controls_stub.setInflatedId(View.NO_ID);
			// Inflate layout and attach to the ViewStub's parent.
			if (music_controls_stub.inflate() == null) {
				music_controls_stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons only need their click listener.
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

		// The list is laid out linearly; refreshPlaylistView attaches the adapter once a playlist
		// exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameResId as not yet looked up. It is later passed to AppInfo.getAppName for
		// share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameId(this);
		}

		// True when the info dialog was showing or an info fetch was pending at save time. It
		// selects a zero max age for loadPlaylist below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable
				("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the header text shown before recreation, so a custom or error message
			// survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read once per creation; onServiceConnected or refreshPlaylistView acts on it,
			// whichever finds both playlist and service ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;

		// When the manager is already loading or expanding, no new request is started; the
		// PlaylistManagerReceiver will deliver the result.
		if (!Audio366740_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio366740_track_types,
				R.array.Audio366740_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the max age handed to the manager for the saved
				// playlist. When the info dialog is showing or being restored, 0 is passed
				// instead.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built here from the title, file, description and
				// type arrays, together with the saved shuffle and repeat modes, and shown at
				// once.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Audio366740/playlist_832659_670689_366740";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
					R.array.Audio366740_track_files,
					R.array.Audio366740_track_titles,
					R.array.Audio366740_track_descriptions,
					R.array.Audio366740_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// After a fresh start while the manager is busy, both flags are recomputed from the
			// arrays. A recreated activity keeps the values it restored.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio366740_track_types,
					R.array.Audio366740_track_files);
			}
			// Only an active expansion shows progress on the Refresh item; a pending load does
			// not.
			if (Audio366740_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id
			.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager manager = (WindowManager) getSystemService(Context
			.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
		// color.
		applyThemeColors(-1);
	}

	/** Called when an item in the list has been selected. */
	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/** Called when the user opens the context menu on a list item. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each menu item's group id encodes the action and its item id encodes the track index,
		// which onContextItemSelected decodes. Example: Share for track 5 is group 4, id 5. The
		// ringtone entry appears only on devices with phone service.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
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

	/** Called when an item in the context menu is selected. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 marks items not built by this list, which the
		// superclass handles.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Ringtone.
				if (ringtoneEnabled) {
					// With settings write access, the request moves on to the storage permission
					// step. Otherwise the request is stored and the system write-settings screen
					// is offered first, which resumes in onActivityResult.
					if (canWriteSettings()) {
						saveTrackWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2:
				// Notification.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3:
				// Alarm.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 4:
				// Share.
				if (shareEnabled) {
					// Share text comes from describeTrack. When that is empty, a "listening to"
					// line naming the app is sent instead; with no playlist or item, a toast is
					// shown and nothing is shared.
					Intent sendIntent = null;
					String message;
					int resId;
					AudioItem audioItem;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG)
								.show();
						}
					}
					else {
						resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6:
				// Get track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog starts
						// the fetch based on this field.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				// Download and play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
						// Two separate ids from IdGenerator give the play PendingIntent and the
						// nested playlist-load PendingIntent different request codes, so neither
						// replaces the other.
						int pendingIntentId = IdGenerator.nextId();
						Playlist p = playlist;
						String title = audioItem.title;
						// This PLAY intent carries the track index, playlist id, manager prefix
						// and title. The cache service can fire it after the download so
						// AudioService plays the track, and can reload the playlist through the
						// nested PendingIntent.
						Intent notificationIntent = new Intent
							("com.mivorio.alkitab.audio.action.PLAY", null,
								this, AudioService.class);
						notificationIntent.putExtra
							("com.mivorio.alkitab.extra.TRACK_INDEX", index);
						notificationIntent.putExtra
							("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
						if (p != null) {
							notificationIntent.putExtra(
								"com.mivorio.alkitab.extra.PLAYLIST_ID", p.id);
						}
						notificationIntent.putExtra(
							"com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
							Audio366740_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							notificationIntent.putExtra(
								"com.mivorio.alkitab.extra.TITLE", title);
						}

						Intent serviceIntent =
							Audio366740_PlaylistManager.createLoadIntent(this,
								"Audio366740_playlist.json");
						notificationIntent.putExtra(
							"com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(),
								serviceIntent, 0));

						PendingIntent pendingIntent =
							PendingIntent.getService(this,
								pendingIntentId,
								notificationIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service takes the download call directly; otherwise
							// the service is started with a DOWNLOAD action carrying the URI,
							// autoplay flag and play intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload
									(audioItem.uri, false, true,
										pendingIntent);
							}
							else {
								Intent intent = new Intent
									("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				// Download for later.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
						// Same split as download-and-play, but with autoplay false and no play
						// intent.
						if (audioCacheService != null) {
							// Put the track into the download queue.
							audioCacheService.download(audioItem.uri);
							return true;
						}
						else {
							Intent intent = new Intent
								("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY",
								false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			case 13:
				// Cancel download.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Play.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService
						(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					return true;
				}
				break;
			case 17:
				// Stop.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService
						(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Restart.
				if (audioService != null && playlist != null) {
					boolean success = false;
					// For the playing track, the service seeks to 0 and its stored cache progress
					// is cleared. For any other track, only the stored progress is cleared, which
					// needs the cache service. The list then redraws the progress.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist
								.getItemKey(index), 0);
						}
						success = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist
							.getItemKey(index), 0);
						success = true;
					}
					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete cached file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						else {
							Intent intent = new Intent
								("com.mivorio.alkitab.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every case that breaks ends here and reports the item as handled; only id -1 and unknown
		// groups reach the superclass.
		return true;
	}

	/** Called when an options item has been selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final Intent intent;
		int id = item.getItemId();

		if (id == R.id.refresh) {
			// The list position and player state are saved before expansion replaces the playlist,
			// so refreshPlaylistView can restore the scroll position afterwards.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService
					(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}
		else if (id == R.id.goto_current_track) {
			// This menu entry shows the no_current_track message and does nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.repeat_mode_off) {
			// Repeat choices need a playlist, while shuffle choices are applied and saved even
			// without one.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
		}
		else if (id == R.id.share) {
			String message = "";
			// A prepared service supplies the share text: its now-playing text, unless that is
			// empty or the no_track text, plus a shareable URI. Example: now playing "X" with a
			// shareable URI U gives listening_to("X") + " " + U.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && (trackTitle.length() > 0) &&
					!trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
			}
			else {
				// Without a prepared service, the current item of the local playlist is described
				// instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					AppInfo.getAppName(this, appNameResId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/** Creates the track info and progress dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
		// fetched. onPrepareDialog fills the first and starts the fetch for the second.
		Dialog dialog;

		switch (id) {
			case 2:
				// Track info.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int
							whichButton) {
							// The OK button and a cancel both clear showingTrackInfo, so the
							// dialog is not reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new
					DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and removes the
						// managed dialog, so the next showDialog(3) builds a fresh one and
						// onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/** Called when the options menu has to be created. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar when sharing is enabled, and removed
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while a Refresh action is offered. A progress request made
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshItem();
			}
		}
		else {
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

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/** Called to prepare an options menu for display. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved shuffle mode. Every mode other than
		// SEQUENTIAL maps to the "on" entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeMenuItem = shuffleSubMenu.findItem
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				// Unknown repeat values fall through to the "off" entry.
				switch (repeatMode) {
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeMenuItem = repeatSubMenu.findItem(modeId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called just before a dialog is shown and allows further customization
	 * of the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Only filled while showingTrackInfo is set. Each empty field hides its heading,
				// divider line and text; each non-empty field shows all three. An empty title
				// shows track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id
						.title_text);
					if (tv != null) {
						tv.setText((trackTitle == null ||
							trackTitle.length()
								== 0) ? getString(R.string
							.track_has_no_title) : trackTitle);
					}
					View tvHeading = trackInfoView.findViewById(R.id
						.artist_heading);
					View tvLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist == null || trackArtist.length() == 0) {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.GONE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.VISIBLE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					tvHeading = trackInfoView.findViewById(R.id.album_heading);
					tvLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum == null || trackAlbum.length() == 0) {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.GONE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.VISIBLE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					tvHeading = trackInfoView.findViewById(R.id.year_heading);
					tvLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear == null || trackYear.length() == 0) {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.GONE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.VISIBLE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					tvHeading = trackInfoView.findViewById(R.id
						.shoutcast_heading);
					tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id
						.shoutcast_text);
					if (trackShoutcast == null || trackShoutcast.length() == 0
						) {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.GONE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.VISIBLE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					tvHeading = trackInfoView.findViewById(R.id
						.description_heading);
					tvLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id
						.description_text);
					if (trackDescription == null || trackDescription.length() ==
						0) {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.GONE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (tvHeading != null) {
							tvHeading.setVisibility(View.VISIBLE);
						}
						if (tvLine != null) {
							tvLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the description has been laid
							// out; scrolling right away would clamp against the old content
							// height.
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
											trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					// Live streams fetch server metadata unless this URI failed last time. A
					// failure records the URI in lastBadHtml and still opens the dialog with empty
					// metadata.
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							gettingTrackInfo = audioItem;
							MetadataFetchTask.Listener streamTaskListener = new
								MetadataFetchTask.Listener() {
								@Override
								public void onMetadataFetched(DownloadResult result) {
									showTrackInfo(audioItem, result);
								}

								@Override
								public void onMetadataFailed() {
									lastBadHtml = audioItem.uri;
									showTrackInfo(audioItem, DownloadResult.empty());
								}
							};
							MetadataFetchTask task = new MetadataFetchTask
								(streamTaskListener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, DownloadResult.empty());
						}
					}
					else {
						gettingTrackInfo = audioItem;
						// One listener serves both file-based tasks. Success fills the fields
						// itself, falling back to the item title when the tag title is empty.
						// Failure goes through showTrackInfo with an empty result.
						TrackInfoTask.Listener assetTaskListener = new
							TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(String title, String artist, String album, String year) {
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
								trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
								trackArtist = artist;
								trackAlbum = album;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}

							@Override
							public void onTrackInfoFailed() {
								showTrackInfo(audioItem, DownloadResult.empty());
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask
								(assetTaskListener);
							trackInfoTask = task;
							try {
								String filename = audioItem.uri;
								String dir = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set. Example:
								// folder "f" and uri "a.mp3" open "f/a.mp3".
								if (dir != null && !"".equals(dir))
									filename = dir + "/" + filename;
								AssetFileDescriptor afd = getAssets().openFd
									(filename);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem,
												DownloadResult.empty());
										}
									});
								}
							}
						}
						else {
							StreamMetadataTask task = new StreamMetadataTask
								(assetTaskListener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item left, for example after the fetch was cancelled during
					// recreation, the progress dialog is removed on the next loop pass.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/** Called when the write settings screen returns. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// 50 is the request code used when requestWriteSettingsPermission opens the system
		// settings screen. If access was granted, the stored request goes on to the storage
		// permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission granted.
				if (this.requestCode != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(this.requestCode,
						pendingTrackIndex);
				}
			}
			else {
				// Permission not granted. Reset pending data.
				this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the activity is no longer in the foreground. */
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are written every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/** Called when the activity is about to be re-displayed. */
	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, an EXPANDED status triggers a fresh expansion and a SAVED status
		// reloads the saved file if it is at most 24 hours old. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio366740_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is refreshed on every start, so a change made in preferences elsewhere
		// is seen on return.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Binding with the START action and player type 0 creates the service if needed;
			// onServiceConnected finishes the setup.
			Intent startIntent = new Intent("com.mivorio.alkitab.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context
				.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A false return leaves cacheBound false, so the next onStart tries again and onStop
			// does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start/stop cycle; onStop unregisters it and clears
		// the field so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter
				("com.mivorio.alkitab.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
				"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter
				("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction
				("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction
				("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction
				("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction
				("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Syncs the controls with whatever the service reported before the receivers were
		// registered.
		updateControls();
	}

	/** Called when the activity is no longer visible to the user. */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio366740_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
		// Views and the blink are released here; setTrackTitle and updateControls look them up
		// again on the next start.
		trackTitleView = null;
		seekBar = null;
		resetTimeBlink();
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Sets the layout of this activity. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.pause:
				if (audioService != null) {
					startService
						(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.play:
				if (audioService != null) {
					// Play hands this activity's playlist to the service and starts its current
					// index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.next:
				// When the service plays this playlist, next and previous go to the service.
				// Otherwise only the local playlist cursor moves, and the list is redrawn to show
				// the new selection.
				if (isPlayingCurrentPlaylist()) {
					startService
						(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService
						(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService
						(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.indicator_shuffle:
				// Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;
				// Tapping repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string
							.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string
							.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
				}
				break;
		}

	}

	/**
	 * Writes the first fully visible row (-1, when none is fully visible, becomes 0), plus the
	 * player state and current index, to the activity's private preferences. commit writes
	 * synchronously before the activity moves on.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) first = 0;
			SharedPreferences settingsPrefs = getPreferences(Context
				.MODE_PRIVATE);
			if (settingsPrefs != null) {
				SharedPreferences.Editor editor = settingsPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);

					// Save the state of the currently selected playlist item.
					if (playlist != null) {
						editor.putString("playerState", playlist
							.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context
			.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
		// the ringtone option.
		return manager == null || manager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshItem() {
		boolean startWhenReady = true;
		// Without a menu item, progressStarted records the request for onCreateOptionsMenu to
		// replay; with one, the action view expands now and nothing is pending.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		progressStarted = startWhenReady;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is created once and then handed each new playlist. The saved listIndex is
		// reapplied as the scroll position after every refresh.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio366740));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settingsPrefs = getPreferences(Context.MODE_PRIVATE);
		if (settingsPrefs != null) {
			int listIndex = settingsPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Start the requested track if the player is stopped, or paused on
			// another playlist.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playlistPending) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(0);
				}
			}
			else {
				// Returning here leaves playlistPending unchanged when there was nothing to
				// auto-play.
				return;
			}
			playlistPending = false;
		}
	}

	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"com.mivorio.alkitab.Audio366740.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio366740_PlaylistManager.class);
		// An empty playlist shell with the current modes is published through the manager's static
		// setter before the service starts. The EXPAND request then points the service at the four
		// resource arrays and the JSON file, saving afterwards.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Audio366740/playlist_832659_670689_366740";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio366740_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio366740_track_files);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio366740_track_titles);
		serviceIntent.putExtra(
			"com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio366740_track_descriptions);
		serviceIntent.putExtra(
			"com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio366740_track_types);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
			"Audio366740_playlist.json");
		serviceIntent.putExtra(
			"com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(serviceIntent);

		// Show the progress on the Refresh menu item.
		showRefreshItem();
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
			"com.mivorio.alkitab.Audio366740.PlaylistManager.action.SAVE", null, this,
			Audio366740_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
			"Audio366740_playlist.json");

		// The playlist travels to the manager through its static current playlist; the intent only
		// names the file.
		Audio366740_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void loadPlaylist(long maxAgeMsecs) {
		Intent serviceIntent = new Intent(
			"com.mivorio.alkitab.Audio366740.PlaylistManager.action.LOAD", null, this,
			Audio366740_PlaylistManager.class);
		serviceIntent.putExtra
			("com.mivorio.alkitab.PlaylistManager.extra.FILENAME",
				"Audio366740_playlist.json");
		// The manager receives the age limit in milliseconds; loadPlaylist passes it through
		// without checking it.
		serviceIntent.putExtra
			("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(serviceIntent);
	}

	private boolean isNewBadHtml(String url) {
		// Returns true if 'url' is not the one stored in 'lastBadHtml'.
		return url != null && !(url.equals(lastBadHtml));
	}

	/** Fills the track info fields from the item and its stream metadata. */
	private void fillTrackInfo(AudioItem audioItem, DownloadResult result) {
		String shoutcast;
		// For a result other than the empty one, the title becomes the item title, a blank line
		// and the song title. Example: "T" and song "S" give "T", separator, separator, "S". The
		// shoutcast block lists status, listeners, peak, maximum and bitrate on separate lines.
		if (result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = result.getSongTitle().length() > 0
				? audioItem.title + separator + separator + result.getSongTitle()
				: audioItem.title;
			shoutcast = new StringBuilder()
				.append(getString(result.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate)))
				.toString();
		}
		else {
			trackTitle = audioItem.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year come from file tags only; the stream and fallback paths leave
		// them blank.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	protected void showTrackInfo(final AudioItem audioItem,
	                             final DownloadResult downloadResult) {
		// The task and pending item are cleared at once so onCreateDialog's cancel handler and a
		// later save see no fetch. The dialog switch itself is posted to the handler's thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, downloadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService cache = audioCacheService;
		// A tracked file counts as available only when the cache service is bound, the name is
		// non-empty and the file exists at the path the cache reports.
		return cache != null && fileName != null && fileName.length() > 0
			&& new File(cache.getCachedFilePath(fileName)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the playing track. */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's playlist is not equal to ours, the new playlist is accepted
				// only if it is the same playlist. Its current index is then taken from the
				// service, or found by item and then by URI when the service index no longer
				// points at the playing item.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int syncIndex = current.getCurrentIndex();
					if (syncIndex == -1 || !AudioItem.areSame(current.getItem(syncIndex),
						audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							syncIndex = newPlaylist.indexOf(currentItem);
							if (syncIndex == -1) {
								syncIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							syncIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(syncIndex)) {
						newPlaylist.setCurrentIndex(syncIndex);
					}
				}
				// Copies the service's playback state into the new playlist, then makes the
				// service use the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the share line. Example: title "T", album "A", no artist and year "Y" give "T (A,
	 * Y)", followed by the URI when it is shareable. Without a title, only the URI is used. A
	 * non-empty result is wrapped in R.string.listening_to; otherwise it is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String info = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && (trackTitle.length() > 0)) {
				info = trackTitle;
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Artist-only example: title "T", artist "R", year "Y" give "T (R, Y)"; with only
				// a year the result is "T (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += trackAlbum;
						if (hasArtist)
							info += ", " + trackArtist;
						if (hasYear)
							info += ", " + trackYear;
					}
					else if (hasArtist) {
						info += trackArtist;
						if (hasYear)
							info += ", " + trackYear;
					}
					else if (hasYear)
						info += trackYear;
					info += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (info.length() > 0)
						info += " ";
					info += audioItem.uri;
				}
			}
			else {
				// An untitled item shares only its URI; an item with neither gives an empty
				// string.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					info = audioItem.uri;
				}
			}
		}

		return info.length() > 0 ? getString(R.string.listening_to, info) : "";
	}

	void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live controls appear only while the service plays this playlist. The title is
			// replaced only when no title view is cached yet or the header shows no_track, so
			// error texts remain.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String text;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int length = audioService.getDuration();
					setTotalTime(length != -1 ? TimeFormatter.format(length) : "0:00");
					// The updater is posted only while playing; a paused track keeps a static
					// position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is reinstalled on each call. User drags seek the service only when
				// it plays this playlist, while the time label follows the drag either way.
				seekBar
					.setOnSeekBarChangeListener(new SeekBar
						.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar bar, int
							progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reset the state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each setter looks its view up lazily and keeps it. onStop and playTrack clear some of these
	 * fields to force a new lookup.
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

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; otherwise play is shown, even
		// while another playlist is playing.
		boolean isPlayingThisPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is applied to the playlist before the item is read through the adapter;
			// without a service nothing plays and only the cursor moves.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)
			recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			// Before the service is bound, the play intent also binds, so onServiceConnected
			// refreshes the controls; once bound, the refresh happens here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context
					.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	private SharedPreferences getAudioPrefs() {
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// activity-private preferences that hold the list position.
		return getSharedPreferences("com.mivorio" +
			".alkitab.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeName = prefs.getString
				("REPEAT_MODE", (Playlist.RepeatMode.OFF).name());
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant; the fallback chain below applies only when no preferences
			// object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		// The mode is applied to the service and the local playlist, shown on the icon and saved;
		// a non-empty message is shown as a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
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

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeName = prefs.getString
				("PLAYLIST_MODE",
					(Playlist.ShuffleMode.SEQUENTIAL).name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled
			// only when hasSameOrder reports it differs from this playlist, so a shared or
			// already-matching list is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = false;
				if (this.playlist != null) {
					playlistsMatch = serviceList.hasSameOrder(this.playlist);
				}
				if (!playlistsMatch) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPrefs();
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

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// OFF draws the repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
			// icon and ALL_TRACKS keeps the repeat icon, both in the accent color. Unknown modes
			// fall back to the off look.
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			// SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL also resets
			// the drawable.
			switch (mode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					ib.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener buttonListener,
	                               DialogInterface.OnCancelListener
		                               cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument; back
		// or outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	private void saveTrackWithPermission(int requestCode,
	                                     int mediaItemIndex) {
		// The request is stored first so onRequestPermissionsResult can resume it. The request
		// code (1–3) is also passed as the permission request code, which maps the result back to
		// the sound type.
		this.requestCode = requestCode;
		pendingTrackIndex = mediaItemIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, a confirm dialog comes first. Confirming asks for
			// the permission, and declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new
					DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface
							                    dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions
										(Audio366740.this, new String[]{
												Manifest.permission
													.WRITE_EXTERNAL_STORAGE},
											Audio366740.this.requestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
									Audio366740.this.requestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									Audio366740.this.requestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new
					DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface
							                     dialog) {
							Audio366740.this.requestCode = -1;
							pendingTrackIndex = -1;
						}
					};
				String message =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(message, buttonListener, cancelListener);
			}
			else {
				// The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{
					Manifest
						.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {

			// With storage permission already granted, the matching sound type is set at once and
			// the pending request cleared.
			switch (requestCode) {
				case 1:
					// Ringtone.
					startRingtoneService(mediaItemIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Notification.
					startRingtoneService(mediaItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Alarm.
					startRingtoneService(mediaItemIndex,
						RingtoneManager.TYPE_ALARM);
					break;
			}

			this.requestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int
		mediaItemIndex) {
		this.requestCode = requestCode;
		pendingTrackIndex = mediaItemIndex;
		// Confirming opens the system write-settings page for this package, and onActivityResult
		// with code 50 resumes the request. Declining or cancelling drops it.
		DialogInterface.OnClickListener buttonListener = new
			DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface
					                    dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent
								(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" +
								"com.mivorio.alkitab"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
							Audio366740.this.requestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							Audio366740.this.requestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new
			DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface
					                     dialog) {
					Audio366740.this.requestCode = -1;
					pendingTrackIndex = -1;
				}
			};
		String message =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, buttonListener, cancelListener);
	}

	private void resetSeekBar() {
		// Looked up here because onStop clears seekBar and a Stopped broadcast may arrive before
		// updateControls runs again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetTimeBlink() {
		if (blinkController != null) {
			// Without a time view there is nothing to restore, so the blink is stopped only once
			// the view is known; the time is then left visible.
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366740_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static String getEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist replaces the local one and gets the saved modes. It is synced with
			// the service, shown, saved again and reflected in the controls. isPlaying is computed
			// first: it is true when the service has no playlist or plays this same one, and then
			// the service receives the new instance.
			if ("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = true;
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						isPlaying = p.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio366740_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// With no usable saved file, the playlist is expanded from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// An expanded playlist is adopted the same way as a loaded one, without saving,
				// because the expand request already asked the manager to save. The refresh
				// progress ends either way.
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = true;
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						isPlaying = p.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio366740_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			}
			else if (!"com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.alkitab.Audio366740.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String statusName = intent.getStringExtra
					("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws for a name that is not a constant. Only
					// ERROR_EXPANDING changes the screen, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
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
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's events do not touch these controls.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra
					("com.mivorio.alkitab.extra.STATE");
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00. Stopped clears a custom title. Playing runs a full updateControls,
					// and Paused starts the time blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string
								.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position in milliseconds comes from the broadcast, defaulting to 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.mivorio.alkitab.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
				(action)) {
				String nowPlayingText = intent.getStringExtra(
					"com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. Example: while stopped with the header showing a
				// custom message, a new non-empty text becomes "", which clears the header.
				boolean hasText = nowPlayingText != null && nowPlayingText.length() >
					0;
				if (!hasText) {
					nowPlayingText = getString(R.string.no_track);
				}
				// While stopped, keep a non-default header text from being replaced.
				else {
					if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped
						&& Audio366740.this.statusText != null
						&& !Audio366740.this.statusText.equals(getString(R.string
						.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
				// Error broadcasts replace the header with the message; a missing message leaves
				// the header as it was.
				String errorMessage = intent.getStringExtra(
					"com.mivorio.alkitab.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	/**
	 * Runs off the main thread after the cache service connects, reading the activity's playlist
	 * and services through the activity field. For each track it reconciles the cache record with
	 * the file on disk and the service's playback, then reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio366740 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			boolean cacheChanged = false;
			if (playlist != null && cache != null) {
				boolean cacheAvailable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so isSameTrack
					// does not match any track here.
					AudioItem currentAudioItem = playingThisPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
						if (cache.isTracked(uri)) {
							CacheItem cacheItem = cache.getCacheItem(uri);
							// A record marked downloaded whose file is missing, or whose storage
							// is not readable, loses the flag.
							if (cacheItem.downloaded) {
								if (!(cacheAvailable
									&& activity.isCachedFileAvailable(cacheItem.fileName))) {
									cache.setDownloadedFlag(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable
									&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									cache.setDownloadedFlag(uri, true);
								}
								else {
									cache.setStatus(uri,
										CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads resume only when downloads are allowed and the
							// track is a downloadable, non-live file.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()
									&& !audioItem.type.isLiveStream()) {
									cache.download(audioItem.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.STREAMING)
								&& (!playingThisPlaylist || !isCurrentAudioItem)) {
								cache.setStatus(uri,
									CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other state leaves it untouched.
						if (playingThisPlaylist && isCurrentAudioItem) {
							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newStatus = CacheItem.CacheState.STREAMING;
								}
								else {
									newStatus = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}
							cache.setStatus(uri, newStatus);
							cacheChanged = true;
						}
					}
				}
				else {
					// Without a bound audio service, only the file-presence checks run; playback
					// states are left as they are.
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;

						if (cache.isTracked(uri)) {
							CacheItem cacheItem = cache.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (cacheAvailable
									&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								cache.setDownloadedFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAvailable
									&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									cache.setDownloadedFlag(uri, true);
								}
								else {
									cache.setStatus(uri,
										CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean cacheChanged = (Boolean) o;
			// The list redraws only when a record changed and the task was not cancelled in
			// onStop.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps on shuffle or repeat replace its text instead of
			// queuing messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A -1 swatch color leaves the controls background as it is, but the text color is still
		// applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout llLayout = (LinearLayout) findViewById(R.id
				.music_controls);
			if (llLayout != null) {
				llLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void startRingtoneService(int mediaItemIndex, int
		ringtoneType) {
		// Needs mounted external storage, a valid index, a non-live track and, for ringtones only,
		// phone service. The item, playlist folder and sound type then go to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string
				.unable_to_set_no_external_storage, getRingtoneTypeName
				(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(mediaItemIndex)) {
				audioItem = playlist.getItem(mediaItemIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string
						.unable_to_set_live_stream, getRingtoneTypeName
						(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager
					.TYPE_RINGTONE) {
					Toast.makeText(this, R.string
						.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM",
					audioItem);
				intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
				intent.putExtra
					("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string
					.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText
				(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String
		permissions[], int[] grantResults) {
		// Request codes 1–3 come from saveTrackWithPermission and map to ringtone, notification
		// and alarm. A denial does nothing, and the pending request is cleared in every case,
		// including codes passed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager
						.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager
						.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager
						.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		this.requestCode = -1;
		pendingTrackIndex = -1;
	}
}
