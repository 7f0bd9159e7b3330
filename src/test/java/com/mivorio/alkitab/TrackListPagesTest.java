/*
 * Runs the same checks on seven track-list pages, each opened by tapping its title on the home
 * screen. openPage starts a local stream host and an AudioService bound to the application, then
 * builds the page from the intent the home list starts. runManager acts as each page's playlist
 * manager by calling its onHandleIntent for every intent the page starts, so loading, expanding,
 * playing and the info dialogs run without a service thread. Every page built is kept, so
 * closePages can destroy each one and stop the host after the test.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.alkitab.stubs.StreamHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The seven pages that only list their tracks, each opened from the home page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListPagesTest {

	/**
	 * name = {0} labels each run with the page's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		// Each entry is a simple class name; the page's title string, track_titles array,
		// _PlaylistManager class and playlist file are all looked up from it.
		return Arrays.asList(new Object[][] {
			{ "Audio365950" }, { "Audio365952" }, { "Audio366247" }, { "Audio367168" },
			{ "Audio366515" }, { "Audio366870" }, { "Audio367156" } });
	}

	private final String name;
	private Application app;
	private StreamHost host;
	private AudioService audioService;
	private TrackListActivity page;
	private final List<ActivityController<? extends TrackListActivity>> pages =
			new ArrayList<ActivityController<? extends TrackListActivity>>();

	public TrackListPagesTest(String name) {
		this.name = name;
	}

	@Before
	public void openPage() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The host's feed holds its two tracks; it sends the first on /live.
		host = TrackPort.take(() -> new StreamHost(new File("stubs/streamhost/tracks"), TrackPort.PORT));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService from any component now returns this instance's binder, so the
		// page and the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		Activity000 home = HomeScreenTest.startHome();
		ListView list = (ListView) home.findViewById(R.id.screen_list);
		// The title comes from the string resource named after the page, for example
		// Audio365950_activity_title.
		String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
		int position = 0;
		// Scans the home rows in order and stops at the first whose text equals the title.
		while (!title.equals(list.getAdapter().getItem(position).toString())) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The short class name starts with a dot when the class lies in the app package, so
		// substring(1) leaves the bare name to compare.
		assertEquals(name, intent.getComponent().getShortClassName().substring(1));
		// The started intent itself is reused, so the page gets the same extras as after a real
		// tap.
		page = build(Class.forName(intent.getComponent().getClassName()).asSubclass(TrackListActivity.class), intent);
		idle();
	}

	private TrackListActivity build(Class<? extends TrackListActivity> pageClass, Intent intent) {
		ActivityController<? extends TrackListActivity> controller = Robolectric.buildActivity(pageClass, intent);
		pages.add(controller);
		// setup runs create, start, post-create, resume and visible, so the page's views exist
		// when the tests look them up.
		return controller.setup().get();
	}

	@After
	public void closePages() {
		// A page left open would keep taking its manager's broadcasts in the next test.
		for (ActivityController<?> controller : pages) {
			controller.destroy();
		}
		if (host != null) {
			host.stop();
		}
	}

	private static void idle() {
		// Runs every message queued on the main looper, including the manager's local broadcasts
		// and posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the manager intents the page has started until it starts no more; returns their actions. */
	private List<String> runManager() throws Exception {
		List<String> actions = new ArrayList<String>();
		// Each page has its own manager class, named after the page plus _PlaylistManager;
		// setAccessible lets the test call its onHandleIntent whatever its access.
		Class<?> managerClass = Class.forName("com.mivorio.alkitab." + name + "_PlaylistManager");
		Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Object manager = Robolectric.buildService(managerClass.asSubclass(android.app.Service.class)).create().get();
		// getNextStartedService removes each intent as it is read, so the loop ends once nothing
		// new has been started; intents started while an earlier one was handled are read in the
		// same loop.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			// Binding to the player is recorded here too.
			if (managerClass.getName().equals(intent.getComponent().getClassName())) {
				// Only the part after the last dot is kept, for example LOAD or EXPAND.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				handle.invoke(manager, intent);
				// Idling after each intent lets the page react to the manager's broadcast, which
				// may start the next intent.
				idle();
			}
		}
		return actions;
	}

	private RecyclerView shownList() {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		// A RecyclerView binds rows only during layout, so measuring and laying it out over a tall
		// area gives the rows the tests read their view holders.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		return list;
	}

	private String rowTitle(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition gives null for a row that was not laid out, which would
		// throw here.
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
				.getText().toString();
	}

	@Test
	public void listsItsTracksThroughItsManager() throws Exception {
		// A first open loads the list and then expands its feed.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
		RecyclerView list = shownList();
		String[] titles = app.getResources().getStringArray(
				app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
		// The podcast feed, the last entry, is expanded into the host's two tracks.
		assertEquals(titles.length + 1, list.getAdapter().getItemCount());
		// The extra row at index titles.length is the host's second track.
		assertEquals("remote2", rowTitle(list, titles.length));
		assertEquals(titles[0], rowTitle(list, 0));
		// The manager saves the expanded list as the page name plus _playlist.json in the app's
		// files directory.
		assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());

		// Opened again, the page gets the saved list; refresh expands it anew.
		page = build(page.getClass(), page.getIntent());
		assertEquals(Arrays.asList("LOAD"), runManager());
		assertEquals(titles.length + 1, shownList().getAdapter().getItemCount());
		// Refresh in the toolbar menu asks the manager to expand again without loading first.
		page.onOptionsItemSelected(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		assertEquals(Arrays.asList("EXPAND"), runManager());
	}

	@Test
	public void playsATappedTrackThroughTheAudioService() throws Exception {
		runManager();
		// Opened again, as on a later start, the page plays the list saved in its file.
		page = build(page.getClass(), page.getIntent());
		runManager();
		// Taps the second row, index 1.
		shownList().findViewHolderForAdapterPosition(1).itemView.performClick();
		// The tap starts the player with its play action and the track index, and the playlist's
		// current item is set before the service runs.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(audioService.getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra("com.mivorio.alkitab.extra.TRACK_INDEX", -1));
		assertSame(audioService.getPlaylist().getItem(1), audioService.getPlaylist().getCurrentItem());
		// Every source is reported as a 1000 ms track with no preparation delay, so the player can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audioService.onStartCommand(play, 0, 1);
		idle();
		// The foreground notification's tap intent must reopen this page and be marked as coming
		// from the notification.
		Intent opens = shadowOf(shadowOf(audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(page.getClass().getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void showsATracksInfoFromItsTags() throws Exception {
		runManager();
		// Row 2 is a track the host serves, and the retriever is primed for its uri alone.
		String uri = ((PlaylistAdapter) shownList().getAdapter()).getItem(2).uri;
		assertEquals("the host serves the track", 200, ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode());
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = selectTrackInfo(2);
		assertEquals("The Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album was primed, so the dialog hides the album line.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void showsALiveStreamsStatus() throws Exception {
		runManager();
		// Row 3 is the live stream: its status line must start with the online text, and the title
		// must end with the name of the track the host sends.
		Dialog dialog = selectTrackInfo(3);
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("remote1.mp3"));
	}

	/** Picks "Track info", the only choice of the row's context menu, and waits for dialog 2. */
	private Dialog selectTrackInfo(int position) throws InterruptedException {
		// The builder collects the items the row's view adds when asked to create its context
		// menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		shownList().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		// The row offers what the page does: its track info alone.
		assertEquals(1, menu.size());
		assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		page.onContextItemSelected(menu.getItem(0));
		// The dialog appears only after a background fetch, so this polls up to 500 times at 10
		// ms, about five seconds, idling the main looper each time so the fetch's callback can
		// run.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A title_text view shows that the latest dialog is the track info dialog and not some
		// other AlertDialog.
		assertNotNull(dialog.findViewById(R.id.title_text));
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
