/*
 * Runs each test once for every page class listed in screens(). setUp starts a StreamHost that
 * serves stubs/streamhost/tracks on TrackPort.PORT, makes every media source 61 s long and runs
 * AsyncTasks inline. It also creates AudioService and AudioCacheService and registers their
 * binders for the intents the pages bind with. open() starts the home page, clicks the row
 * labelled with the page, builds the page from the intent that click starts and settles. settle()
 * runs the main looper and passes each started service intent to a running service or a new
 * IntentService until nothing more is started. tearDown destroys the services so their receivers
 * leave the shared LocalBroadcastManager.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.alkitab.stubs.StreamHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * One short test for each job of an audio page, run on every page as the home page opens it. The
 * player, the cache and the playlist managers are the program's own services; Robolectric's media
 * player and a stream host on port 8765 (where the track arrays point) stand in for the device and
 * the network. A page joins these tests by adding its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row is the single constructor argument, and "{0}" names each run after its class.
		return Arrays.asList(new Object[][] {
				{Audio365881.class},
				{Audio366008.class},
				{Audio366261.class},
				{Audio366421.class},
				{Audio366446.class},
				{Audio366461.class},
				{Audio366476.class},
				{Audio366493.class},
				{Audio366504.class},
				{Audio366623.class},
				{Audio366624.class},
				{Audio366740.class},
				{Audio366759.class},
				{Audio366872.class},
				{Audio367158.class},
				{Audio367160.class},
				{Audio367163.class},
				{Audio367167.class},
		});
	}

	/**
	 * Every track reports 61000 ms, which the page shows as the total time "1:01".
	 */
	private static final int LENGTH = 61000;

	private final Class<? extends Activity> screenClass;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The services this test created, by class; settle() sends started intents to them and
	 * tearDown destroys them.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The action of each intent settle() passed on, or "null" for none; tests search its text for
	 * "action.EXPAND".
	 */
	private final List<String> startedActions = new ArrayList<>();
	private StreamHost host;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreenJobsTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		host = TrackPort.take(() -> new StreamHost(new File("stubs/streamhost/tracks"), TrackPort.PORT));
		// A preparation delay of 0 lets each source play as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each AsyncTask runs on the calling thread when executed; one test later swaps in an
		// executor that drops tasks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The player answers the binds for both START and PLAY intents.
		player = bound(AudioService.class, "com.mivorio.alkitab.audio.action.START", "com.mivorio.alkitab.audio.action.PLAY");
		// The cast passes one null action, not a null array, so the cache answers a bind with a
		// plain intent for its class.
		cache = bound(AudioCacheService.class, (String) null);
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registers a provider under the media store's authority for the ringtone test.
		Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create(media);
	}

	@After
	public void tearDown() {
		// Their receivers sit in the process-wide LocalBroadcastManager, where services left from
		// earlier tests would answer this test's broadcasts too.
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		host.stop();
	}

	/** Creates a service and hands its binder to whoever binds it, as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Service> T bound(Class<T> serviceClass, String... actions) {
		// The service is only created here; it is started later through settle().
		ServiceController<T> service = Robolectric.buildService(serviceClass).create();
		running.put(serviceClass, service);
		ServiceBinder<T> binder = (ServiceBinder<T>) service.get().onBind(new Intent(app, serviceClass));
		for (String action : actions) {
			// For each action, binding with that intent returns this binder, as a system
			// connection would.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
					new ComponentName(app, serviceClass), binder);
		}
		return binder.serviceRef.get();
	}

	/** Runs the main thread and every service the program starts until all is done. */
	private void settle() {
		// Each round idles the looper and handles at most one started intent; after 100 rounds
		// that still find one, the test fails.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// Binds are listed among started services; skipping them keeps a bind from being
			// handled as a start.
			if (isBinding(intent)) {
				continue;
			}
			startedActions.add(String.valueOf(intent.getAction()));
			try {
				Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = running.get(serviceClass);
				if (service != null) {
					// A running service gets the intent through startCommand, with the round as
					// its start id.
					service.withIntent(intent).startCommand(0, round);
				} else if (IntentService.class.isAssignableFrom(serviceClass)) {
					// Any other IntentService, such as a page's playlist manager, gets a new
					// instance per intent that handles it and is destroyed; intents for any other
					// class are dropped.
					Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
							.create().handleIntent().destroy();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("the services never settle");
	}

	/** Robolectric lists a bound service among the started ones; the pages bind these two. */
	private boolean isBinding(Intent intent) {
		// filterEquals compares action, data, type, class and categories but not extras, so a
		// START carrying extras still counts as a bind.
		return new Intent("com.mivorio.alkitab.audio.action.START", null, app, AudioService.class).filterEquals(intent)
				|| new Intent(app, AudioCacheService.class).filterEquals(intent);
	}

	/** Opens the page from the home page's list, as a user does. */
	private Activity open() {
		Activity000 home = HomeScreenTest.startHome();
		ListView pages = (ListView) home.findViewById(R.id.screen_list);
		for (int position = 0; position < pages.getCount(); position++) {
			// Rows are matched by the label the manifest gives the page's activity.
			if (pages.getItemAtPosition(position).toString().equals(label(screenClass))) {
				pages.performItemClick(null, position, position);
			}
		}
		// The intent the home page started is the one that builds the page.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		// Cleared so later checks see only activities the page itself starts.
		shadowOf(app).clearNextStartedActivities();
		// Settling lets the page's manager load or expand its list before the test looks at it.
		settle();
		return screen;
	}

	private String label(Class<?> activity) {
		try {
			return app.getPackageManager().getActivityInfo(new ComponentName(app, activity), 0)
					.loadLabel(app.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void reopen() {
		// The page is torn down fully and opened again from the home page, as on a fresh start.
		controller.pause().stop().destroy();
		settle();
		open();
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** The first row whose track is of this kind. */
	private int row(AudioItem.TrackType type) {
		// Throws if the page has no track of this type; the info test asks for every TrackType, so
		// each page needs one of each.
		for (int position = 0; position < adapter().getItemCount(); position++) {
			if (adapter().getItem(position).type == type) {
				return position;
			}
		}
		throw new AssertionError("the page has no " + type + " track");
	}

	private View rowView(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Laying the list out at 1080 by 1920 after scrolling gives the row a view holder; without
		// a layout the lookup would find none.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the row's context menu and chooses the item of the given group. */
	private void choose(int position, int group) {
		// Groups identify the page's row actions, and the first item of the given group is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rowView(position).createContextMenu(menu);
		for (int index = 0; index < menu.size(); index++) {
			MenuItem item = menu.getItem(index);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				settle();
				return;
			}
		}
		throw new AssertionError("row " + position + " offers no action of group " + group);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) {
		// A RoboMenuItem carries only the id, which is all the page's handler receives.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String arrayName(String part) {
		// For example, Audio365881 and "types" give "Audio365881_track_types".
		return screenClass.getSimpleName() + "_track_" + part;
	}

	@Test
	public void listShowsItsTracksThroughItsManager() {
		open();
		String[] types = app.getResources().getStringArray(
				app.getResources().getIdentifier(arrayName("types"), "array", app.getPackageName()));
		int expected = 0;
		for (String type : types) {
			// The stream host's feed has an episode for each of its two tracks.
			expected += type.equals("podcast") ? 2 : 1;
		}
		assertEquals(expected, adapter().getItemCount());
		// The file name is the page's simple name plus "_playlist.json".
		assertTrue("expanded lists are saved", app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

		// A fresh saved list is loaded again, not expanded.
		startedActions.clear();
		// A saved list that is still fresh is loaded on reopening, so no EXPAND is started.
		reopen();
		assertEquals(expected, adapter().getItemCount());
		assertFalse(startedActions.toString(), startedActions.toString().contains("action.EXPAND"));

		// Refresh expands it again.
		startedActions.clear();
		// Refresh starts an EXPAND, and the list comes back with the same number of rows.
		menu(R.id.refresh);
		assertTrue(startedActions.toString(), startedActions.toString().contains("action.EXPAND"));
		assertEquals(expected, adapter().getItemCount());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		open();
		// Opened again, as on a later start, the page plays the list saved in its file.
		reopen();
		int asset = row(AudioItem.TrackType.ASSET);
		rowView(asset).performClick();
		settle();
		assertTrue(player.isPlaying());
		assertEquals(adapter().getItem(asset).uri, player.getCurrentItem().uri);
		assertEquals(player.getNowPlayingText(), text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// The 61000 ms track is shown as "1:01".
		assertEquals("1:01", text(R.id.time_total));
		Intent opens = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(screenClass.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseStopNextPreviousAndSeek() {
		open();
		int asset = row(AudioItem.TrackType.ASSET);
		rowView(asset).performClick();
		settle();

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		// While paused the time blinks.
		boolean blinked = false;
		for (int tick = 0; tick < 4; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			blinked |= !shown(R.id.time_current);
		}
		assertTrue(blinked);
		click(R.id.play);
		assertTrue(player.isPlaying());
		// After a second of playing, the current time is visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shown(R.id.time_current));

		click(R.id.next);
		// Next moves from the asset row to the one after it, and previous moves back.
		assertEquals(asset + 1, player.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(asset, player.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A change made by the user at 30000 ms seeks the player there, and the page shows "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		open();
		// The first tap on the repeat indicator repeats the current track and shows a toast; the
		// menu then sets ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Turned off and then on again, shuffle ends in SHUFFLE.
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);

		// Both modes must survive a reopen, checked on the list the player gets when row 0 is
		// played.
		reopen();
		rowView(0).performClick();
		settle();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() {
		open();
		int remote = row(AudioItem.TrackType.REMOTE);
		// Gives the remote track's URI, with empty headers, an artist, which its info dialog must
		// show.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(adapter().getItem(remote).uri, new HashMap<>()),
				android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stream host");
		AudioItem live = adapter().getItem(row(AudioItem.TrackType.LIVE));

		for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
			AudioItem item = adapter().getItem(row(type));
			// Group 6 opens the track's info dialog.
			choose(row(type), 6);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(type + " info is shown", dialog instanceof AlertDialog && dialog.isShowing());
			TextView title = (TextView) dialog.findViewById(R.id.title_text);
			assertTrue(title.getText().toString().startsWith(item.title));
			if (item == live) {
				assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
						.contains(screen.getString(R.string.metadata_status_online)));
			}
			if (type == AudioItem.TrackType.REMOTE) {
				assertEquals("Stream host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
			}
			// Robolectric prepares a managed dialog only when it creates it; a device prepares it
			// on every showDialog.
			dialog.dismiss();
			screen.removeDialog(2);
		}

		// Turned while an asset's info is still being read, the page restores its progress
		// dialog before its list has come back from the manager. Robolectric restores no managed
		// dialog, so the test shows it as the restore does.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(row(AudioItem.TrackType.ASSET), 6);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		settle();
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		open();
		int asset = row(AudioItem.TrackType.ASSET);
		rowView(asset).performClick();
		settle();
		menu(R.id.share);
		// Sharing starts ACTION_SEND whose text is listening_to filled with the player's current
		// text.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(screen.getString(R.string.listening_to, player.getNowPlayingText()),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSoundWithThePermissionSteps() {
		open();
		int asset = row(AudioItem.TrackType.ASSET);
		// With WRITE_SETTINGS errored, the page lacks the grant and must ask for it.
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);

		// Without the settings grant the page asks, then opens the settings screen.
		choose(asset, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button leads the page to start the settings screen for a result.
		settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Back from there with the grant, it asks for storage; granted, the sound is set.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Returning with the grant, the page requests storage permission; granting it and passing
		// the result back sets the ringtone.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// With both grants in place, groups 2 and 3 set the notification and alarm sounds
		// directly.
		choose(asset, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		choose(asset, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// A live stream can't be a sound.
		choose(row(AudioItem.TrackType.LIVE), 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadPlayAndDeleteACachedTrack() {
		open();
		int remote = row(AudioItem.TrackType.REMOTE);
		String uri = adapter().getItem(remote).uri;

		// Group 11 downloads the remote track and plays it from the cached file, not as a stream.
		choose(remote, 11);
		assertTrue(cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse("the cached file plays", player.isStreaming());

		// Group 19 deletes the file and clears its cache entry; group 12 then caches it again.
		choose(remote, 19);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));

		choose(remote, 12);
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void comingBackClearsADownloadWhoseFileIsGone() {
		open();
		String uri = adapter().getItem(row(AudioItem.TrackType.REMOTE)).uri;
		// The track is marked downloaded with no file behind it; stopping and resuming the page
		// clears the flag.
		cache.setDownloadedFlag(uri, true);
		controller.pause().stop();
		settle();
		controller.restart().start().resume();
		settle();
		assertFalse(cache.getCacheItem(uri).downloaded);
	}

	@Test
	public void comingBackSendsATrackLeftQueuedToDownload() {
		open();
		String uri = adapter().getItem(row(AudioItem.TrackType.REMOTE)).uri;
		// A track left QUEUED is downloaded when the page comes back, and it ends up cached.
		cache.setStatus(uri, CacheItem.CacheState.QUEUED);
		controller.pause().stop();
		settle();
		controller.restart().start().resume();
		settle();
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void upReturnsHome() {
		open();
		ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
		// Pages show the up arrow; choosing home starts Activity000 and finishes the page.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		menu(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
